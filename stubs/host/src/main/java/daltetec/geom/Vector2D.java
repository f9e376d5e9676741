// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.geom;

public class Vector2D {
    private final double x;
    private final double y;

    public Vector2D(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getLength() {
        return Math.hypot(x, y);
    }

    /**
     * Radians from the x axis, in (-π, π]; with y pointing down, positive turns clockwise.
     */
    public double getAngle() {
        return Math.atan2(y, x);
    }
}
