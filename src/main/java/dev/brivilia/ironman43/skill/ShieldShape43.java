package dev.brivilia.ironman43.skill;

/**
 * The holo shield's outline polygon in its own plane: +X across, +Y up,
 * units = blocks, spanning y from 0 to {@link #H}.
 */
public final class ShieldShape43 {

    public static final double H = 2.25;        // outline height
    /** Largest half-width of the outline. */
    public static final double HALF_W = 0.452644;
    public static final double RING_Y = 0.940985;  // ring centre height
    public static final double RING_R = 0.115;     // ring radius

    /**
     * The outline is closed implicitly: the last point joins the first.
     */
    static final double[] PX = ShieldOutline43.X;
    static final double[] PY = ShieldOutline43.Y;

    /** Distance from the ring centre to the farthest outline point. */
    public static final double REACH;

    static {
        // REACH is measured from the ring centre (0, RING_Y) and computed once at class load.
        double reach = 0.0;
        for (int i = 0; i < PX.length; i++) {
            reach = Math.max(reach, Math.hypot(PX[i], PY[i] - RING_Y));
        }
        REACH = reach;
    }

    private ShieldShape43() {}

    /**
     * Signed distance to the outline (negative inside, blocks); inside is
     * decided by even-odd crossing parity.
     */
    public static double sdf(double x, double y) {
        double best = Double.MAX_VALUE;
        boolean in = false;
        // j trails i, so each edge runs from the previous point to the current one, including the
        // closing edge.
        for (int i = 0, j = PX.length - 1; i < PX.length; j = i++) {
            double ax = PX[j], ay = PY[j], bx = PX[i], by = PY[i];
            double ex = bx - ax, ey = by - ay;
            double t = Math.max(0, Math.min(1, ((x - ax) * ex + (y - ay) * ey) / (ex * ex + ey * ey)));
            double dx = (x - ax) - ex * t, dy = (y - ay) - ey * t;
            best = Math.min(best, dx * dx + dy * dy);
            // The half-open test counts a vertex on the scan line once, and a horizontal edge
            // never passes it, so ey is never zero in the division.
            if ((ay > y) != (by > y) && x < ax + (y - ay) * ex / ey) in = !in;
        }
        double d = Math.sqrt(best);
        return in ? -d : d;
    }

    /** Inside test. {@code margin} widens the outline (blocks). */
    public static boolean inside(double x, double y, double margin) {
        // A cheap box reject runs before the per-edge loop.
        if (y < -margin || y > H + margin || Math.abs(x) > HALF_W + margin) return false;
        return sdf(x, y) < margin;
    }

    /** Largest |x| of the outline at height {@code y}; 0 outside [0, H]. */
    public static double halfWidthAt(double y) {
        if (y < 0 || y > H) return 0;
        double w = 0;
        for (int i = 0, j = PX.length - 1; i < PX.length; j = i++) {
            double ay = PY[j], by = PY[i];
            // Points lying exactly at height y are caught by ay == y; a horizontal edge gives its
            // wider end.
            if ((ay > y) != (by > y) || ay == y) {
                double x = ay == by ? Math.max(Math.abs(PX[i]), Math.abs(PX[j]))
                        : PX[j] + (y - ay) * (PX[i] - PX[j]) / (by - ay);
                w = Math.max(w, Math.abs(x));
            }
        }
        return w;
    }
}
