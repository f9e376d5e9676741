// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

import java.util.function.Supplier;

/**
 * A recognised page and the angle, in degrees, by which its image was turned.
 */
public class OcrPageInfo {
    private final Supplier<OcrPage> page;
    private final double imageRotation;

    public OcrPageInfo(Supplier<OcrPage> page, double imageRotation) {
        this.page = page;
        this.imageRotation = imageRotation;
    }

    public OcrPage getOcrPage() {
        return page.get();
    }

    public double getImageRotation() {
        return imageRotation;
    }
}
