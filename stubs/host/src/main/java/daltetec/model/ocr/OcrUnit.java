// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.ocr;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the host's OCR model (page, zone, line, word, char or block). Boxes are fractions of
 * the page; confidences run from 0 to 1.
 */
public abstract class OcrUnit {
    public enum FontType {
        Serif
    }

    protected final List<OcrUnit> children = new ArrayList<>();
    private Rectangle2D.Double bBox;
    private Double baseLine;
    private double confidence;
    private float pointSize;

    public void add(OcrUnit child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Rectangle2D.Double getbBox() {
        return bBox;
    }

    public void setbBox(Rectangle2D box) {
        this.bBox = box == null ? null : new Rectangle2D.Double(box.getX(), box.getY(), box.getWidth(), box.getHeight());
    }

    public Double getBaseLine() {
        return baseLine;
    }

    public void setBaseLine(double baseLine) {
        this.baseLine = baseLine;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public float getPointSize() {
        return pointSize;
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
    }

    /**
     * Every unit of the type below this one, in reading order.
     */
    protected <T extends OcrUnit> List<T> collect(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (OcrUnit child : children) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            found.addAll(child.collect(type));
        }
        return found;
    }

    /**
     * A unit holding nothing; pruning drops it.
     */
    protected boolean isEmpty() {
        return children.isEmpty();
    }

    /**
     * Drops, deepest first, the children left empty.
     */
    public void prune() {
        children.forEach(OcrUnit::prune);
        children.removeIf(OcrUnit::isEmpty);
    }

    /**
     * Gives each unit with children and no box (or every one, when recompute) the union of its
     * children's boxes.
     */
    public void determineBoxes(boolean recompute) {
        children.forEach(c -> c.determineBoxes(recompute));
        if (!children.isEmpty() && (recompute || bBox == null)) {
            bBox = null;
            growToChildren();
        }
    }

    /**
     * Grows each unit's box to hold its children's boxes.
     */
    public void adjustBBoxes() {
        children.forEach(OcrUnit::adjustBBoxes);
        growToChildren();
    }

    private void growToChildren() {
        for (OcrUnit child : children) {
            if (child.bBox != null) {
                if (bBox == null) {
                    setbBox(child.bBox);
                } else {
                    bBox.add(child.bBox);
                }
            }
        }
    }

    /**
     * A unit with children takes their mean confidence.
     */
    public void adjustConfidences() {
        children.forEach(OcrUnit::adjustConfidences);
        if (!children.isEmpty()) {
            confidence = children.stream().mapToDouble(OcrUnit::getConfidence).average().orElse(0);
        }
    }

    /**
     * A unit with children takes the largest point size among them.
     */
    public void determineTextAttrs() {
        children.forEach(OcrUnit::determineTextAttrs);
        if (!children.isEmpty()) {
            pointSize = (float) children.stream().mapToDouble(OcrUnit::getPointSize).max().orElse(0);
        }
    }
}
