// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.util;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Maps points of a scanned page onto the upright page. The upright page is width x height; the
 * scanned page is that page turned by the opposite of angle (degrees, clockwise with y pointing
 * down), so its sides are swapped when the turn is nearest 90 or 270. A point is turned by angle
 * about the scanned page's centre and placed about the upright page's centre.
 */
public class G2DHelper {
    private final double width;
    private final double height;
    private final double scanWidth;
    private final double scanHeight;
    private final AffineTransform toUpright = new AffineTransform();

    public G2DHelper(double width, double height, double angle) {
        boolean swap = G2DUtils.getOrientation(angle) % 180 != 0;
        this.width = width;
        this.height = height;
        this.scanWidth = swap ? height : width;
        this.scanHeight = swap ? width : height;
        toUpright.translate(width / 2, height / 2);
        toUpright.rotate(Math.toRadians(angle));
        toUpright.translate(-scanWidth / 2, -scanHeight / 2);
    }

    /**
     * A point of the scanned page, in pixels, on the upright page, in pixels.
     */
    public Point2D untranslatePoint(Point2D point) {
        return toUpright.transform(point, null);
    }

    /**
     * A shape in fractions of the scanned page on the upright page, in fractions of it.
     */
    public Shape untranslateRelShape(Shape shape) {
        AffineTransform t = AffineTransform.getScaleInstance(1 / width, 1 / height);
        t.concatenate(toUpright);
        t.concatenate(AffineTransform.getScaleInstance(scanWidth, scanHeight));
        return t.createTransformedShape(shape);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Height in pixels of the page once turned upright.
     */
    public double getHeightRot() {
        return height;
    }
}
