// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.extraction;

import daltetec.model.ocr.OcrBlock;

/**
 * One value of an entity, where it stands on the page and how sure the engine is of it.
 */
public class EntityValue {
    private final OcrBlock block;
    private float confidence;

    public EntityValue(OcrBlock block) {
        this.block = block;
        this.confidence = (float) block.getConfidence();
    }

    public OcrBlock getBlock() {
        return block;
    }

    public String getText() {
        return block.getText();
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }
}
