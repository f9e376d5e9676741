// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

public class OcrZone extends OcrUnit {
    public enum ZoneOrientation {
        Normal
    }

    private ZoneOrientation orientation;

    public void setOrientation(ZoneOrientation orientation) {
        this.orientation = orientation;
    }
}
