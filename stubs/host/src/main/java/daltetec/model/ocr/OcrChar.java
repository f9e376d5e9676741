// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

public class OcrChar extends OcrUnit {
    private final char value;

    public OcrChar(char value) {
        this.value = value;
    }

    @Override
    protected boolean isEmpty() {
        return false;
    }
}
