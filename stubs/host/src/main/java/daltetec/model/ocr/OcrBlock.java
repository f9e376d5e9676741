// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

/**
 * A piece of text found on a page, such as an entity's label or value.
 */
public class OcrBlock extends OcrUnit {
    private final String text;

    public OcrBlock(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
