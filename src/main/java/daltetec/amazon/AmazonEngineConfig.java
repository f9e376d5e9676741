/*
 * Holds the settings for Textract recognition: credentials, region, which Textract API to call,
 * the S3 bucket, the SQS queue URL, the SNS topic and role ARNs, and the requested feature types,
 * plus fixed size, dimension and page limits. getConfigFromProfile builds a complete config from a
 * RecognitionProfile by reading string parameters and decrypting the stored secret key. The
 * profile constructor fills in only the credentials and region. Instances are mutable, and equals
 * and hashCode compare every field, including the contents of the features array.
 */
package daltetec.amazon;

import java.awt.Dimension;
import java.util.Arrays;

import scanclient.model.index.RecognitionProfile;
import scanclient.util.EncryptUtils;
import scanclient.util.StringUtils;

import daltetec.extract.AmazonTextractApi;

import software.amazon.awssdk.services.textract.model.FeatureType;

public class AmazonEngineConfig
{
	/**
	 * 10 * 1024 * 1024 - 1 = 10,485,759 bytes; the arithmetic is done in int and fits before it is
	 * widened to long.
	 */
	public static final long MAX_IMAGE_SIZE = 10 * 1024 * 1024 - 1; // 10Mb - 1
	/**
	 * 500 * 1024 * 1024 - 1 = 524,287,999 bytes, still below the int maximum, so the int product
	 * does not overflow.
	 */
	public static final long MAX_PDF_SIZE = 500 * 1024 * 1024 - 1; // 500Mb - 1
	/**
	 * 10000 x 10000 = 100,000,000 pixels.
	 */
	public static final Dimension MAX_IMAGE_DIM = new Dimension(10000, 10000); // 100MP
	public static final int MAX_DOCUMENT_PAGE_COUNT = 3000;

	private String accessKeyId;
	private String secretKey;
	private String region;
	private AmazonTextractApi api;
	private String bucket;
	private String sqsUrl;
	private String snsTopicArn;
	private String roleArn;
	/**
	 * Starts as an empty array rather than null, so toString prints "[]" and equals and hashCode
	 * still work when no features were configured.
	 */
	private FeatureType[] features = new FeatureType[0];

	public AmazonEngineConfig() {
	}

	public AmazonEngineConfig(RecognitionProfile profile) {
		// Reads the same parameter keys as getConfigFromProfile but always passes the stored
		// secret through decryptString, and leaves api, bucket, SQS, SNS, role and features unset.
		this(profile.getParameter("amazon_access_key_id"),
				EncryptUtils.decryptString(profile.getParameter("amazon_secret_key")),
				profile.getParameter("amazon_region"));
	}

	public AmazonEngineConfig(String accessKeyId, String secretKey, String region) {
		this.accessKeyId = accessKeyId;
		this.secretKey = secretKey;
		this.region = region;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public AmazonTextractApi getApi() {
		return api;
	}

	/**
	 * Unlike the three credential setters, the setters from here on return this so calls can be
	 * chained.
	 */
	public AmazonEngineConfig setApi(AmazonTextractApi api) {
		this.api = api;
		return this;
	}

	public String getBucket() {
		return bucket;
	}

	public AmazonEngineConfig setBucket(String bucket) {
		this.bucket = bucket;
		return this;
	}

	public String getSqsUrl() {
		return sqsUrl;
	}

	public AmazonEngineConfig setSqsUrl(String sqsUrl) {
		this.sqsUrl = sqsUrl;
		return this;
	}

	public String getSnsTopicArn() {
		return snsTopicArn;
	}

	public AmazonEngineConfig setSnsTopicArn(String snsTopicArn) {
		this.snsTopicArn = snsTopicArn;
		return this;
	}

	public String getRoleArn() {
		return roleArn;
	}

	public AmazonEngineConfig setRoleArn(String roleArn) {
		this.roleArn = roleArn;
		return this;
	}

	public FeatureType[] getFeatures() {
		return features;
	}

	public AmazonEngineConfig setFeatures(FeatureType[] features) {
		this.features = features;
		return this;
	}

	@Override
	public String toString() {
		// The secretKey is left out of the string; every other field is printed, with features
		// expanded element by element.
		return "AmazonEngineConfig{"
				+ "accessKeyId='" + accessKeyId + '\''
				+ ", region='" + region + '\''
				+ ", api='" + api + '\''
				+ ", bucket='" + bucket + '\''
				+ ", sqsUrl='" + sqsUrl + '\''
				+ ", snsTopicArn='" + snsTopicArn + '\''
				+ ", roleArn='" + roleArn + '\''
				+ ", features=" + Arrays.toString(features)
				+ '}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AmazonEngineConfig)) return false;

		final AmazonEngineConfig config = (AmazonEngineConfig) o;
		// Each field uses the same null-aware test: two nulls match, a null and a non-null differ,
		// and otherwise the field's own equals decides.
		if (this.accessKeyId != null ? !this.accessKeyId.equals(config.accessKeyId) : config.accessKeyId != null)
			return false;
		if (this.secretKey != null ? !this.secretKey.equals(config.secretKey) : config.secretKey != null) return false;
		if (this.region != null ? !this.region.equals(config.region) : config.region != null) return false;
		if (this.api != null ? !this.api.equals(config.api) : config.api != null) return false;
		if (this.bucket != null ? !this.bucket.equals(config.bucket) : config.bucket != null) return false;
		if (this.sqsUrl != null ? !this.sqsUrl.equals(config.sqsUrl) : config.sqsUrl != null) return false;
		if (this.snsTopicArn != null ? !this.snsTopicArn.equals(config.snsTopicArn) : config.snsTopicArn != null)
			return false;
		if (this.roleArn != null ? !this.roleArn.equals(config.roleArn) : config.roleArn != null) return false;

		return Arrays.equals(this.features, config.features);
	}

	@Override
	public int hashCode() {
		// Combines the same fields in the same order as equals with the usual 31 multiplier,
		// counting null as 0, so configs that are equal get the same hash.
		int result = this.accessKeyId != null ? this.accessKeyId.hashCode() : 0;
		result = 31 * result + (this.secretKey != null ? this.secretKey.hashCode() : 0);
		result = 31 * result + (this.region != null ? this.region.hashCode() : 0);
		result = 31 * result + (this.api != null ? this.api.hashCode() : 0);
		result = 31 * result + (this.bucket != null ? this.bucket.hashCode() : 0);
		result = 31 * result + (this.sqsUrl != null ? this.sqsUrl.hashCode() : 0);
		result = 31 * result + (this.snsTopicArn != null ? this.snsTopicArn.hashCode() : 0);
		result = 31 * result + (this.roleArn != null ? this.roleArn.hashCode() : 0);
		result = 31 * result + Arrays.hashCode(this.features);
		return result;
	}

	/**
	 * Unset parameters stay null on the result, except api, which falls back to TEXT, and
	 * features, which keep the empty default.
	 */
	public static AmazonEngineConfig getConfigFromProfile(RecognitionProfile profile) {
		final String api = profile.getParameter("amazon_textract_api");
		final String region = profile.getParameter("amazon_region");
		final String accessKeyId = profile.getParameter("amazon_access_key_id");
		final String secretKey = profile.getParameter("amazon_secret_key");

		final String bucket = profile.getParameter("amazon_s3_bucket");
		final String sqsUrl = profile.getParameter("amazon_sqs_url");
		final String snsTopicArn = profile.getParameter("amazon_sns_topic_arn");
		final String roleArn = profile.getParameter("amazon_role_arn");

		AmazonEngineConfig sett = new AmazonEngineConfig();
		// valueOf needs the exact enum constant name, so a name not defined in AmazonTextractApi
		// makes it throw IllegalArgumentException.
		sett.setApi(StringUtils.nullOrEmpty(api) ? AmazonTextractApi.TEXT : AmazonTextractApi.valueOf(api));
		sett.setRegion(region);
		sett.setAccessKeyId(accessKeyId);
		// A null or empty secret is stored unchanged; only a non-empty value goes through
		// decryptString.
		sett.setSecretKey(secretKey == null || secretKey.isEmpty() ? secretKey : EncryptUtils.decryptString(secretKey));

		sett.setBucket(bucket);
		sett.setSqsUrl(sqsUrl);
		sett.setSnsTopicArn(snsTopicArn);
		sett.setRoleArn(roleArn);
		// The value is split on commas without trimming, so "TABLES,FORMS" yields two clean
		// tokens, while "TABLES, FORMS" passes " FORMS", with its leading space, to
		// FeatureType.fromValue.
		if (!StringUtils.nullOrEmpty(profile.getParameter("amazon_features"))) {
			final FeatureType[] features = Arrays.stream(profile.getParameter("amazon_features").split(","))
					.map(FeatureType::fromValue)
					.toArray(FeatureType[]::new);
			sett.setFeatures(features);
		}

		return sett;
	}
}
