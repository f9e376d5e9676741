/*
 * Integration tests that start one HostHarness for the whole class and build OCR profiles from its
 * profile parameters, with only the access key replaced. The first test checks that authentication
 * through the plug-in's factory passes with the harness's own key and fails with another. The
 * second renders one image and reads it back through an ExternalOcrEngine as lines of words. The
 * harness is created before all tests and closed after them, so both tests share its factory and
 * its services.
 */
package daltetec.amazon;

import com.imagetrust.resources.Resource;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.index.OCRProfile;

import daltetec.extract.ExternalOcrEngine;
import daltetec.extract.OcrException;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrWord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Authentication of an OCR profile and OCR of one page, through the plug-in's factory, against
 * the stand-ins.
 */
class OcrIT {
    private static HostHarness host;

    @BeforeAll
    static void start() throws Exception {
        host = new HostHarness(new Properties());
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    private static OCRProfile ocrProfile(String accessKeyId) {
        // Copies the shared parameters so that replacing the key for one profile leaves
        // host.profileParameters unchanged for the other test.
        Map<String, String> params = new HashMap<>(host.profileParameters);
        params.put("amazon_access_key_id", accessKeyId);
        return new OCRProfile(params, false, false, true, false);
    }

    @Test
    void authenticationPassesWithTheKeyAndNamesTheFailureWithAnother() throws Exception {
        host.factory.testAuthenticate(ocrProfile(host.profileParameters.get("amazon_access_key_id")));

        // The failure must name the Textract endpoint the SDK was pointed at and the service's
        // error code, so a wrong key can be told apart from a wrong endpoint.
        OcrException e = assertThrows(OcrException.class, () -> host.factory.testAuthenticate(ocrProfile("AKIDSOMEONEELSE")));
        assertTrue(e.getMessage().contains(host.sdkProperties.get("aws.endpointUrlTextract")), e.getMessage());
        assertTrue(e.getMessage().contains("Error Code: UnrecognizedClientException"), e.getMessage());
    }

    @Test
    void onePageComesBackAsItsWordsInReadingOrder(@TempDir Path dir) throws Exception {
        File image = HostHarness.render(dir, List.of(List.of("Quarterly report for Dublin", "Prepared by Alice Smith")));
        try (ExternalOcrEngine engine = host.factory.createExternalOcrEngine(ocrProfile(host.profileParameters.get("amazon_access_key_id")))) {
            OcrPageInfo info = engine.getPage(new Resource(image), "hash-1");
            OcrPage page = info.getOcrPage();

            // The detected rotation must lie within 0.5 of zero for an image rendered upright.
            assertEquals(0, info.getImageRotation(), 0.5);
            assertEquals("hash-1", page.getSourceImgHash());
            assertEquals(List.of("Quarterly report for Dublin", "Prepared by Alice Smith"),
                    page.getLines().stream().map(OcrLine::getText).collect(Collectors.toList()));
            for (OcrLine line : page.getLines()) {
                for (OcrWord word : line.getWords()) {
                    // Word boxes are relative to the page, so every coordinate must fall between 0
                    // and 1.
                    assertTrue(word.getbBox().getMinX() >= 0 && word.getbBox().getMaxX() <= 1
                            && word.getbBox().getMinY() >= 0 && word.getbBox().getMaxY() <= 1, word.getText());
                    assertTrue(word.getConfidence() > 0.5 && word.getConfidence() <= 1, word.getText());
                }
            }
            // Reading order is checked by position: the first line's box must end above the point
            // where the second line's box begins.
            assertTrue(page.getLines().get(0).getbBox().getMaxY() < page.getLines().get(1).getbBox().getMinY());
        }
    }
}
