/*
 * Turns a Textract analysis response into EntityExtractionData with OCR blocks per page. The
 * static entry point picks a subclass by response type and asks it for the result, and subclasses
 * supply page rotation estimates and the entity walk. Each page is wrapped in an OcrPageHelper,
 * which asks for its rotation when built and then maps every added block's normalised geometry
 * into a de-rotated, renormalised box. The response and the list of page aspect ratios are shared
 * by all helpers.
 */
package daltetec.amazon;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrBlock;
import daltetec.model.ocr.OcrPage;
import daltetec.util.G2DHelper;
import daltetec.util.G2DUtils;

import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.AnalyzeExpenseResponse;
import software.amazon.awssdk.services.textract.model.BoundingBox;
import software.amazon.awssdk.services.textract.model.Geometry;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.GetExpenseAnalysisResponse;
import software.amazon.awssdk.services.textract.model.Point;
import software.amazon.awssdk.services.textract.model.TextractResponse;

public abstract class TextractConverter {
    protected TextractResponse response;
    protected List<Double> pageAspectRatios;

    /**
     * Expense responses, synchronous or asynchronous, go to the expense converter, and document
     * analysis responses go to the form converter. A null response fails both tests and throws
     * NullPointerException from getClass.
     */
    public static EntityExtractionData extractEntities(TextractResponse response, List<Double> pageAspectRatios) {
        TextractConverter converter;
        if (response instanceof AnalyzeExpenseResponse || response instanceof GetExpenseAnalysisResponse) {
            converter = new TextractExpenseConverter(response, pageAspectRatios);
        } else if (response instanceof AnalyzeDocumentResponse || response instanceof GetDocumentAnalysisResponse) {
            converter = new TextractGenericFormConverter(response, pageAspectRatios);
        } else {
            throw new IllegalArgumentException("Cannot handle reponse of type " + response.getClass());
        }
        return converter.getExtractionResult();
    }

    protected abstract double estimatePageRotation(int pageIndex);

    protected abstract EntityExtractionData getExtractionResult();

    protected double pageAspectRatio(int pageIndex) {
        return pageAspectRatios.get(pageIndex);
    }

    protected TextractConverter(TextractResponse response, List<Double> pageAspectRatios) {
        this.response = response;
        this.pageAspectRatios = pageAspectRatios;
    }

    /**
     * Angle in radians of the polygon's first edge, from point 0 to point 1. Example: with ratio
     * 0.75 an edge of (0, 0.3) becomes (0, 0.4), so atan2 gives pi/2, a vertical edge.
     */
    protected double getRotation(Geometry g, double aspectRatio) {
        Point p0 = g.polygon().get(0);
        Point p1 = g.polygon().get(1);

        double vx = p1.x() - p0.x();
        double vy = (p1.y() - p0.y()) / aspectRatio; // Get true aspect ratio
        return Math.atan2(vy, vx);
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up: -90 becomes 270 and 450
     * becomes 90, always within [0, 360).
     */
    protected final double fixRotationAngle(double rotation) {
        rotation = rotation % 360.0;
        if (rotation < 0.0) rotation += 360.0;
        return rotation;
    }


    /**
     * Scales coordinates to a virtual page 1000 units wide, transforms them through a G2DHelper
     * built with the negated rotation, then divides by the helper's size to normalise them again.
     */
    protected class OcrPageHelper {
        private G2DHelper helper;
        private OcrPage page = new OcrPage();
        private double rotation;
        private int pageIndex;

        private final static float PAGE_WIDTH = 1000f;

        public OcrPageHelper(int index) {
            this.pageIndex = index;
            // Calls the subclass estimate, so helpers must only be built once the subclass is
            // fully set up, as they are inside getExtractionResult.
            this.rotation = estimatePageRotation(index);
            float width = PAGE_WIDTH;
            float height = (float) (width / pageAspectRatios.get(index));
            int rot = G2DUtils.getOrientation(rotation);
            // A sideways orientation, one that is not a multiple of 180, gives the helper swapped
            // width and height.
            boolean swapDims = rot % 180 > 0;

            this.helper = new G2DHelper(swapDims ? height : width, swapDims ? width : height, -rotation);
        }

        public double getRotation() {
            return rotation;
        }

        protected OcrPage getPage() {
            return page;
        }

        /**
         * A null geometry still adds the block, only without a bounding box.
         */
        public OcrBlock addBlock(Geometry g, String text) {
            OcrBlock newBlock = new OcrBlock(text);
            if (g != null) {
                float width = PAGE_WIDTH;
                float height = (float) (width / pageAspectRatios.get(pageIndex));
                // Scale the normalised points to page size and undo the page rotation
                List<Point2D> transformed = getPoints(g).stream()
                        .map(point -> helper.untranslatePoint(new Point2D.Double(point.getX() * width, point.getY() * height)))
                        .collect(Collectors.toList());
                // Axis-aligned bounds of the transformed corners, so a rotated quad is stored as
                // its enclosing box.
                double top = transformed.get(0).getY();
                double left = transformed.get(0).getX();
                double right = transformed.get(0).getX();
                double bottom = transformed.get(0).getY();
                for (Point2D p : transformed) {
                    double x = p.getX();
                    double y = p.getY();
                    if (x < left) {
                        left = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
                newBlock.setbBox(new Rectangle2D.Double(left / helper.getWidth(), top / helper.getHeight(), (right - left) / helper.getWidth(), (bottom - top) / helper.getHeight()));
            }
            page.add(newBlock);
            return newBlock;
        }

        /**
         * Falls back to the bounding box's four corners, clockwise from top-left, when there is no
         * polygon. Values pass through float, so they carry float precision.
         */
        private List<Point2D> getPoints(Geometry g) {
            if (g.hasPolygon()) {
                return g.polygon().stream().map(p -> new Point2D.Double(p.x().floatValue(), p.y().floatValue())).collect(Collectors.toList());
            } else {
                ArrayList<Point2D> ret = new ArrayList<>();
                BoundingBox bb = g.boundingBox();
                ret.add(new Point2D.Double(bb.left().floatValue(), bb.top().floatValue()));
                ret.add(new Point2D.Double(bb.left().floatValue() + bb.width().floatValue(), bb.top().floatValue()));
                ret.add(new Point2D.Double(bb.left().floatValue() + bb.width().floatValue(), bb.top().floatValue() + bb.height().floatValue()));
                ret.add(new Point2D.Double(bb.left().floatValue(), bb.top().floatValue() + bb.height().floatValue()));
                return ret;
            }
        }


    }
}
