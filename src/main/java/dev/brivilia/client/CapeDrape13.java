/*
 * Builds a 24 by 12 quad cape hanging from a rig's shoulders. mesh grows a centre path down from a
 * root, measures per row how far the colliders would push the cloth toward -z, spreads that push
 * across rows, resamples the path to even arc length, then widens each row and adds a time-driven
 * ripple before emitting quads with grid UVs. stiffness, chosen from rig.kind() and time, shapes
 * both the hang direction and the ripple.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;

/** Cosmetic cape cloth draped around the body colliders. */
public final class CapeDrape13 {
    private CapeDrape13() {}
    public static final int ROWS = 24, COLS = 12;
    public static final double LENGTH = 1.3685;
    private static GroundPoseMesh12.V v(double x, double y, double z) { return new GroundPoseMesh12.V(x, y, z); }

    public static List<CapeClearance13.Capsule> colliders(GroundPoseMesh12.Rig rig) {
        ArrayList<CapeClearance13.Capsule> out = new ArrayList<>();
        GroundPoseMesh12.V up = rig.neck().sub(rig.hip()).norm(), start = rig.neck().sub(up.mul(0.045)), end = rig.hip().add(up.mul(0.010));
        // Three torso capsules at x -0.165, 0 and 0.165, then five per side, for thirteen in all.
        for (double x : new double[]{-0.165, 0, 0.165}) out.add(new CapeClearance13.Capsule(start.add(v(x, 0, 0)), end.add(v(x, 0, 0)), 0.170));
        for (int s = 0; s < 2; s++) {
            out.add(new CapeClearance13.Capsule(rig.shoulder()[s], rig.elbow()[s], 0.190));
            out.add(new CapeClearance13.Capsule(rig.elbow()[s], rig.hand()[s], 0.190));
            out.add(new CapeClearance13.Capsule(rig.hipJoint()[s], rig.knee()[s], 0.190));
            out.add(new CapeClearance13.Capsule(rig.knee()[s], rig.ankle()[s], 0.190));
            out.add(new CapeClearance13.Capsule(rig.ankle()[s], rig.ankle()[s].add(v(0, -0.020, 0.150)), 0.180));
        }
        return out;
    }

    public static List<GroundPoseMesh12.Quad> mesh(GroundPoseMesh12.Rig rig, double time) {
        // A non-finite time becomes 0 so the sines and stiffness stay finite.
        time = Double.isFinite(time) ? time : 0;
        List<CapeClearance13.Capsule> bodies = colliders(rig);
        GroundPoseMesh12.V up = rig.neck().sub(rig.hip()).norm(), out = v(0, up.z(), -up.y()).norm();
        GroundPoseMesh12.V root = rig.shoulder()[0].lerp(rig.shoulder()[1], .5).add(up.mul(.065)).add(out.mul(.23));
        // Kind 3 decays (time 12 gives e^-1, about 0.37), kind 2 ramps to 1 by time 7, and any
        // other kind uses 0.12.
        double stiffness = rig.kind() == 3 ? Math.exp(-Math.max(0, time) / 12)
                : rig.kind() == 2 ? Math.min(1, time / 7) : .12;
        GroundPoseMesh12.V[] path = new GroundPoseMesh12.V[ROWS + 1];
        path[0] = root;
        for (int i = 1; i <= ROWS; i++) {
            double t = GroundPoseMesh12.smooth(((i - .5) / ROWS - .04) / .65);
            GroundPoseMesh12.V dir = up.mul(-1).add(out.mul(.40)).lerp(v(0, -1 + .90 * stiffness, -.45 - 1.10 * stiffness), t).norm();
            GroundPoseMesh12.V p = path[i - 1].add(dir.mul(LENGTH / ROWS));
            // A point below 0.055 is lifted to that height and moved back in z by the same amount:
            // y 0.035 becomes 0.055 with z reduced by 0.02.
            if (p.y() < .055) p = v(p.x(), .055, p.z() - (.055 - p.y()));
            path[i] = p;
        }
        double[] push = new double[ROWS + 1];
        for (int i = 1; i <= ROWS; i++) {
            double y = i / (double) ROWS, half = .37 + .16 * GroundPoseMesh12.smooth(y / .36) + .02 * y;
            for (int j = 0; j <= COLS; j++) {
                GroundPoseMesh12.V local = path[i].add(v((j * 2.0 / COLS - 1) * half, 0, 0));
                GroundPoseMesh12.V safe = CapeClearance13.project(local, bodies, -1, .035);
                // Row push is the largest z drop any of its 13 samples needs to clear the
                // colliders, capped at 0.40; row 0 keeps zero so the root never moves.
                push[i] = Math.max(push[i], Math.min(.40, Math.max(0, local.z() - safe.z())));
            }
        }
        GroundPoseMesh12.V[] smoothPath = new GroundPoseMesh12.V[ROWS + 1];
        smoothPath[0] = root;
        for (int i = 1; i <= ROWS; i++) {
            double p = 0;
            // Gaussian spread of width 7 over rows: a push of 0.2 at row 10 still gives about
            // 0.074 at row 17.
            for (int k = 1; k <= ROWS; k++) p = Math.max(p, push[k] * Math.exp(-Math.pow((i - k) / 7.0, 2)));
            p *= GroundPoseMesh12.smooth(i / 6.720000000000001);
            smoothPath[i] = path[i].add(v(0, 0, -p));
        }
        // resample the pushed path at fixed arc-length steps
        GroundPoseMesh12.V[] fixed = new GroundPoseMesh12.V[ROWS + 1];
        fixed[0] = root;
        double[] arc = new double[ROWS + 1];
        for (int i = 1; i <= ROWS; i++) arc[i] = arc[i - 1] + smoothPath[i].sub(smoothPath[i - 1]).len();
        for (int i = 1; i <= ROWS; i++) {
            double s = LENGTH * i / ROWS; int k = 1;
            while (k < ROWS && arc[k] < s) k++;
            double seg = arc[k] - arc[k - 1];
            // Keeps rows LENGTH / ROWS apart along the pushed curve; past its end the cape
            // continues straight toward -z, and the 1e-8 floor guards repeated points.
            if (s <= arc[ROWS]) fixed[i] = smoothPath[k - 1].lerp(smoothPath[k], (s - arc[k - 1]) / Math.max(1e-8, seg));
            else fixed[i] = smoothPath[ROWS].add(v(0, 0, -(s - arc[ROWS])));
        }
        GroundPoseMesh12.V[][] p = new GroundPoseMesh12.V[ROWS + 1][COLS + 1];
        for (int i = 0; i <= ROWS; i++) {
            double y = i / (double) ROWS;
            double half = .37 + (.145 + .025 * stiffness) * GroundPoseMesh12.smooth(y / .36) + .02 * y;
            for (int j = 0; j <= COLS; j++) {
                double u = j * 2.0 / COLS - 1;
                double middle = Math.sin(time * .18 - y * 6.5 + u * .75) + .20 * Math.sin(time * .27 - y * 9 - u);
                // The ripple and the small y wobble scale with y², so the top row stays fixed and
                // the bottom row gets the full z amplitude of .018 + .018 * stiffness.
                GroundPoseMesh12.V q = fixed[i].add(v(u * half, .004 * (y * y) * Math.sin(time * .14 + u * 2), middle * (.018 + .018 * stiffness) * (y * y)));
                p[i][j] = v(q.x(), Math.max(.035, q.y()), q.z());
            }
        }
        ArrayList<GroundPoseMesh12.Quad> quads = new ArrayList<>(ROWS * COLS);
        for (int i = 0; i < ROWS; i++) for (int j = 0; j < COLS; j++) {
            GroundPoseMesh12.V a = p[i][j], b = p[i][j + 1], c = p[i + 1][j + 1], d = p[i + 1][j];
            // The normal is (d - a) × (b - a); swapping the two edges would flip it.
            GroundPoseMesh12.V normal = d.sub(a).cross(b.sub(a)).norm();
            quads.add(new GroundPoseMesh12.Quad(2,
                    new GroundPoseMesh12.Vertex(a, j / (float) COLS, i / (float) ROWS),
                    new GroundPoseMesh12.Vertex(b, (j + 1f) / COLS, i / (float) ROWS),
                    new GroundPoseMesh12.Vertex(c, (j + 1f) / COLS, (i + 1f) / ROWS),
                    new GroundPoseMesh12.Vertex(d, j / (float) COLS, (i + 1f) / ROWS), normal));
        }
        return quads;
    }
}
