// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

import com.imagetrust.resources.Resource;
import com.imagetrust.tc.model.object.RecognitionEngine;

import java.awt.Dimension;

import daltetec.model.ocr.OcrPageInfo;

/**
 * Recognises one page image at a time. The host checks a page against the engine's limits before
 * sending it.
 */
public interface ExternalOcrEngine extends ExternalEngine {
    OcrPageInfo getPage(Resource image, String imageHash) throws OcrException;

    RecognitionEngine getRecognitionEngine();

    long getMaxFileSize();

    int getMaxPageCount();

    boolean hasDimensionLimitations();

    Dimension getMaxDimensions();

    Dimension getMinDimensions();

    boolean hasPixelLimitations();

    long getMaxPixelCount();
}
