// Stand-ins for Amazon's services on 127.0.0.1: S3 (S3Proxy), SQS (ElasticMQ), and Textract with
// its SNS topic (TextractStandIn). Not Amazon's services; nothing here leaves this machine.
package localaws;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.AuthenticationType;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;

/**
 * Starts the three services and says how to reach them. Settings (system properties):
 * standins.s3.port (9000), standins.sqs.port (9324), standins.textract.port (9325), where 0 takes
 * a free port; standins.textract.pageSize (100), the number of blocks or expense documents in a
 * page of Get* results.
 */
public final class AwsStandIns implements AutoCloseable {
    public static final String REGION = "us-east-1";
    public static final String ACCESS_KEY_ID = "AKIDLOCALSTANDIN";
    public static final String SECRET_KEY = "local-stand-in-secret";
    public static final String BUCKET = "textract-documents";
    public static final String QUEUE = "textract-jobs";
    public static final String TOPIC_ARN = "arn:aws:sns:us-east-1:000000000000:textract-jobs";
    public static final String ROLE_ARN = "arn:aws:iam::000000000000:role/textract-sns-publish";

    private final BlobStoreContext store;
    private final S3Proxy s3;
    private final SQSRestServer sqsServer;
    private final SqsClient sqs;
    private final TextractStandIn textract;
    private final String queueUrl;

    private AwsStandIns(int s3Port, int sqsPort, int textractPort, int pageSize) throws Exception {
        // The transient jclouds provider keeps the bucket's objects in memory only, so everything
        // uploaded is lost when close runs, unlike S3, which keeps objects until they are deleted.
        store = ContextBuilder.newBuilder("transient").credentials("local", "local").build(BlobStoreContext.class);
        BlobStore blobs = store.getBlobStore();
        blobs.createContainerInLocation(null, BUCKET);
        s3Port = s3Port == 0 ? freePort() : s3Port;
        // The CRT client's multipart uploads send headers S3Proxy does not know (x-amz-mp-object-size).
        s3 = S3Proxy.builder()
                .blobStore(blobs)
                .endpoint(URI.create("http://127.0.0.1:" + s3Port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ACCESS_KEY_ID, SECRET_KEY)
                .ignoreUnknownHeaders(true)
                .build();
        s3.start();
        while (!s3.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
        sqsPort = sqsPort == 0 ? freePort() : sqsPort;
        sqsServer = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(sqsPort)
                .withServerAddress(new NodeAddress("http", "127.0.0.1", sqsPort, ""))
                .withAWSRegion(REGION)
                .start();
        sqsServer.waitUntilStarted();
        sqs = SqsClient.builder()
                .endpointOverride(URI.create("http://127.0.0.1:" + sqsPort))
                .region(Region.of(REGION))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACCESS_KEY_ID, SECRET_KEY)))
                .httpClient(ApacheHttpClient.create())
                .build();
        queueUrl = sqs.createQueue(b -> b.queueName(QUEUE)).queueUrl();
        textract = new TextractStandIn(textractPort, ACCESS_KEY_ID, TOPIC_ARN, queueUrl, pageSize, blobs, sqs);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The AWS SDK's own settings that point a client on this machine at the stand-ins.
     */
    public Map<String, String> sdkSystemProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        props.put("aws.endpointUrlS3", "http://127.0.0.1:" + s3.getPort());
        props.put("aws.endpointUrlSqs", queueUrl.substring(0, queueUrl.indexOf('/', "http://".length())));
        props.put("aws.endpointUrlTextract", "http://127.0.0.1:" + textract.getPort());
        props.put("aws.requestChecksumCalculation", "when_required");
        return props;
    }

    /**
     * The amazon_* parameters of an OCR profile that uses the stand-ins (the secret encoded as the
     * host stand-in expects: Base64).
     */
    public Map<String, String> profileParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("amazon_region", REGION);
        params.put("amazon_access_key_id", ACCESS_KEY_ID);
        params.put("amazon_secret_key", Base64.getEncoder().encodeToString(SECRET_KEY.getBytes(StandardCharsets.UTF_8)));
        params.put("amazon_s3_bucket", BUCKET);
        params.put("amazon_sqs_url", queueUrl);
        params.put("amazon_sns_topic_arn", TOPIC_ARN);
        params.put("amazon_role_arn", ROLE_ARN);
        return params;
    }

    @Override
    public void close() throws Exception {
        textract.close();
        sqs.close();
        sqsServer.stopAndWait();
        s3.stop();
        store.close();
    }

    public static void main(String[] args) throws Exception {
        AwsStandIns standIns = new AwsStandIns(Integer.getInteger("standins.s3.port", 9000), Integer.getInteger("standins.sqs.port", 9324),
                Integer.getInteger("standins.textract.port", 9325), Integer.getInteger("standins.textract.pageSize", 100));
        System.out.println("Stand-ins for S3, SQS, SNS and Textract are running on 127.0.0.1.");
        System.out.println("Host JVM settings:");
        standIns.sdkSystemProperties().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
        System.out.println("Profile parameters:");
        standIns.profileParameters().forEach((k, v) -> System.out.println("  " + k + "=" + v));
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                standIns.close();
            } catch (Exception ignored) {
                // stopping anyway
            }
        }));
        Thread.currentThread().join();
    }
}
