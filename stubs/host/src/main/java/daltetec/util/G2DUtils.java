// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.util;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

public final class G2DUtils {
    private G2DUtils() {
    }

    /**
     * The multiple of 90 degrees nearest the angle, as 0, 90, 180 or 270.
     */
    public static int getOrientation(double angle) {
        return (int) ((Math.round(angle / 90.0) % 4 + 4) % 4) * 90;
    }

    /**
     * A closed path through the points in order.
     */
    public static Path2D toPath(List<? extends Point2D> points) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points.size(); i++) {
            if (i == 0) {
                path.moveTo(points.get(i).getX(), points.get(i).getY());
            } else {
                path.lineTo(points.get(i).getX(), points.get(i).getY());
            }
        }
        path.closePath();
        return path;
    }
}
