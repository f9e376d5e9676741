/*
 * Checks that AmazonEngineConfig.getConfigFromProfile turns a profile's amazon_* parameters into
 * settings. An empty API name falls back to TEXT, a null feature list gives an empty array, the
 * secret key is read back decoded from its Base64 form, and a lowercase API name is rejected.
 */
package daltetec.amazon;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import scanclient.model.index.RecognitionProfile;

import daltetec.extract.AmazonTextractApi;

import software.amazon.awssdk.services.textract.model.FeatureType;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AmazonEngineConfigTest {

    /**
     * Builds a profile from the three given values plus a fixed queue URL; a null argument is
     * stored as a null map value.
     */
    private static RecognitionProfile profile(String api, String features, String secret) {
        Map<String, String> params = new HashMap<>();
        params.put("amazon_textract_api", api);
        params.put("amazon_features", features);
        params.put("amazon_secret_key", secret);
        params.put("amazon_sqs_url", "http://127.0.0.1:1/q");
        return new RecognitionProfile(params);
    }

    @Test
    void profileParametersBecomeTheConfig() {
        AmazonEngineConfig blank = AmazonEngineConfig.getConfigFromProfile(profile("", null, ""));
        assertEquals(AmazonTextractApi.TEXT, blank.getApi());
        assertArrayEquals(new FeatureType[0], blank.getFeatures());
        assertEquals("", blank.getSecretKey());
        assertEquals("http://127.0.0.1:1/q", blank.getSqsUrl());

        // The profile holds the secret key Base64-encoded, so getSecretKey must return the decoded
        // text.
        String secret = Base64.getEncoder().encodeToString("s3cr3t".getBytes(StandardCharsets.UTF_8));
        AmazonEngineConfig analysis = AmazonEngineConfig.getConfigFromProfile(profile("ANALYSIS", "TABLES,FORMS", secret));
        assertEquals(AmazonTextractApi.ANALYSIS, analysis.getApi());
        assertArrayEquals(new FeatureType[]{FeatureType.TABLES, FeatureType.FORMS}, analysis.getFeatures());
        assertEquals("s3cr3t", analysis.getSecretKey());

        // API names are matched by case: "text" throws instead of mapping to TEXT.
        assertThrows(IllegalArgumentException.class, () -> AmazonEngineConfig.getConfigFromProfile(profile("text", null, null)));
    }
}
