// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.extraction;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.ocr.OcrBlock;

/**
 * A named field found in a document, with one value or a column of values (a missing one is null).
 */
public class ExtractedEntity {
    private final String name;
    private final boolean fromSchema;
    private float confidence;
    private OcrBlock label;
    private EntityValue singleValue;
    private final List<EntityValue> multiValues = new ArrayList<>();

    public ExtractedEntity(String name, boolean fromSchema) {
        this.name = name;
        this.fromSchema = fromSchema;
    }

    public String getName() {
        return name;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public OcrBlock getLabel() {
        return label;
    }

    public void setLabel(OcrBlock label) {
        this.label = label;
    }

    public EntityValue getSingleValue() {
        return singleValue;
    }

    public void setSingleValue(EntityValue singleValue) {
        this.singleValue = singleValue;
    }

    public List<EntityValue> getMultiValues() {
        return multiValues;
    }

    public void addMultiValue(EntityValue value) {
        multiValues.add(value);
    }
}
