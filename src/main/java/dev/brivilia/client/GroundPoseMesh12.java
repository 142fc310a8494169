/*
 * Builds a list of textured quads for a posed humanoid figure from rig joints, using texture
 * regions on a 64 by 64 sheet. mesh calls tube and box for the body, limbs, hands, feet and head;
 * box is a straight tube, and tube lays rings along a bent joint path, then add turns each ring
 * side and cap into a Quad with its own normal. Layer 0 is the base skin and layer 1 a slightly
 * larger copy, with the layer number stored as the quad's material. Cape quads from CapeDrape13
 * are appended last.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the quad mesh of a posed player model from a rig.
 */
public final class GroundPoseMesh12 {
    public record V(double x, double y, double z) {
        public V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
        public V mul(double n) { return new V(x * n, y * n, z * n); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public V cross(V o) {
            return new V(y * o.z - z * o.y, z * o.x - x * o.z,
                    x * o.y - y * o.x);
        }
        public double len() { return Math.sqrt(dot(this)); }
        /**
         * Near-zero vectors normalise to straight down instead of dividing by zero.
         */
        public V norm() { double l = len();
            return l < 1e-8 ? new V(0, -1, 0) : mul(1 / l); }
        public V lerp(V o, double t) { return mul(1 - t).add(o.mul(t)); }
    }
    public record Vertex(V p, float u, float v) {}
    public record Quad(int material, Vertex a, Vertex b, Vertex c, Vertex d,
            V normal) {}
    public record Rig(V hip, V neck, V[] shoulder, V[] elbow, V[] hand,
            V[] hipJoint, V[] knee, V[] ankle, double weight, int kind) {}

    private static final V X = new V(1, 0, 0);
    private static final V ZERO = new V(0, 0, 0);

    private GroundPoseMesh12() {}
    /**
     * Quintic smoothstep 6t^5 - 15t^4 + 10t^3 on input clamped to 0..1; smooth(0.5) is 0.5 and
     * smooth(0.3) is about 0.163.
     */
    public static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    public static Rig rig(int kind, double strength) {
        return PoseProportions14.rig(kind, strength);
    }

    public static List<Quad> mesh(int kind, double strength, boolean slim) {
        Rig p = rig(kind, strength);
        List<Quad> q = new ArrayList<>();
        for (int layer = 0; layer < 2; layer++) {
            // Layer 1 widens each part by 0.006 in total and extends tube ends by 0.003, so it
            // encloses layer 0.
            double e = layer == 1 ? 0.003 : 0;
            tube(q, layer, p.neck, p.neck.lerp(p.hip, 0.5), p.hip,
                    .5 + 2 * e, .25 + 2 * e, 16, 16, 8, 12, 4, 0, 1);
            for (int i = 0; i < 2; i++) {
                int tx = i == 0 ? 40 : 32, ty = i == 0 ? 16 : 48;
                double width = slim ? .1875 : .25;
                int pad = layer == 1 ? 4 : (slim ? 3 : 4);
                tube(q, layer, p.shoulder[i], p.elbow[i], p.hand[i],
                        width + 2 * e, .25 + 2 * e, tx, ty, pad, 12, 4, 0, 1);
                double handX = slim ? .17 : .22;
                box(q, layer, p.hand[i], handX + 2 * e, .19, .225 + 2 * e,
                        tx, ty, pad, 12, 4, .8, 1);
                tube(q, layer, p.hipJoint[i], p.knee[i], p.ankle[i],
                        .25 + 2 * e, .25 + 2 * e, i == 0 ? 0 : 16,
                        i == 0 ? 16 : 48, 4, 12, 4, 0, 1);
                box(q, layer, p.ankle[i].add(new V(0, -.02, .065)),
                        .25 + 2 * e, .19, .32 + 2 * e,
                        i == 0 ? 0 : 16, i == 0 ? 16 : 48, 4, 12, 4, .8, 1);
            }
        }
        // Head boxes are built once rather than per layer: base, a 0.525 box using the region at
        // 32,0, and a 0.527 box with material 3.
        V headCenter = p.neck.add(new V(0, .25, .015));
        box(q, 0, headCenter, .5, .5, .5, 0, 0, 8, 8, 8, 0, 1);
        box(q, 0, headCenter, .525, .525, .525, 32, 0, 8, 8, 8, 0, 1);
        box(q, 3, headCenter, .527, .527, .527, 0, 0, 8, 8, 8, 0, 1);
        q.addAll(CapeDrape13.mesh(p, strength));
        return q;
    }

    /**
     * Runs from a to b over t 0 to 0.5, then from b to c over 0.5 to 1.
     */
    private static V path(V a, V b, V c, double t) {
        return t <= .5 ? a.lerp(b, t * 2) : b.lerp(c, t * 2 - 1);
    }

    /**
     * The side axis is X with its component along the axis removed; if the axis is parallel to X
     * this falls back to straight down through norm.
     */
    private static V[] ring(V center, V axis, double width, double depth) {
        V n = axis.norm(), u = X.sub(n.mul(X.dot(n))).norm(), v = n.cross(u).norm();
        return new V[] {
                center.add(u.mul(-width / 2)).add(v.mul(depth / 2)),
                center.add(u.mul(width / 2)).add(v.mul(depth / 2)),
                center.add(u.mul(width / 2)).sub(v.mul(depth / 2)),
                center.sub(u.mul(width / 2)).sub(v.mul(depth / 2)) };
    }

    /**
     * Seven rings along a to b to c; quads join neighbouring rings on four sides, and caps close
     * both ends.
     */
    private static void tube(List<Quad> q, int layer, V rawA, V b, V rawC,
            double width, double depth, int tx, int ty, int pad, int sx, int sy,
            double s0, double s1) {
        V d0 = b.sub(rawA).norm(), d1 = rawC.sub(b).norm();
        V a = layer == 1 ? rawA.sub(d0.mul(.003)) : rawA;
        V c = layer == 1 ? rawC.add(d1.mul(.003)) : rawC;
        double[] s = {0, .25, .46, .5, .54, .75, 1};
        V[][] r = new V[s.length][];
        for (int i = 0; i < s.length; i++) {
            double t = s[i];
            // The ring axis swaps from the first segment to the second only between t 0.4 and 0.6,
            // so the rings at 0.46, 0.5 and 0.54 bend the joint smoothly.
            r[i] = ring(path(a, b, c, t), d0.lerp(d1, smooth((t - .4) / .2)).norm(),
                    width, depth);
        }
        // Four side columns per face index, using sy and pad as widths, match the layout of a limb
        // texture region.
        float[] u0 = new float[] { (tx + sy + .0F) / 64, (tx + sy + pad + .0F) / 64,
                (tx + sy + pad + sy + .0F) / 64, (tx + .0F) / 64 };
        float[] u1 = new float[] { (tx + sy + pad + .0F) / 64, (tx + sy + pad + sy + .0F) / 64,
                (tx + sy + pad + sy + pad + .0F) / 64, (tx + sy + .0F) / 64 };
        // Every edge is pulled inward by 1/8192 of the sheet so sampling stays inside the region.
        for (int i = 0; i < 4; i++) { u0[i] += .00012207031F; u1[i] -= .00012207031F; }
        for (int i = 0; i < s.length - 1; i++) for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            // V covers rows ty+sy onward, taking only the s0 to s1 fraction of sx; boxes pass 0.8
            // to 1, so a hand uses the last 2.4 of 12 rows.
            float v0 = (float) ((ty + sy + sx * (s0 + (s1 - s0) * s[i])) / 64.0);
            float v1 = (float) ((ty + sy + sx * (s0 + (s1 - s0) * s[i + 1])) / 64.0);
            if (i == 0) v0 += .00012207031F;
            if (i == s.length - 2) v1 -= .00012207031F;
            add(q, layer, r[i][k], r[i][n], r[i + 1][n], r[i + 1][k], u0[k], v0, u1[k], v1);
        }
        // A partial strip (s0 > 0) takes its start cap from the second face column instead of the
        // first.
        int cap = s0 > 0 ? tx + sy + pad : tx + sy;
        cap(q, layer, r[0], cap, ty, pad, sy, true);
        cap(q, layer, r[r.length - 1], tx + sy + pad, ty, pad, sy, false);
    }

    /**
     * Its sx, sy and sz arguments become tube's pad, sx and sy.
     */
    private static void box(List<Quad> q, int layer, V c, double dx, double dy,
            double dz, int tx, int ty, int sx, int sy, int sz, double s0, double s1) {
        tube(q, layer, c.add(new V(0, dy / 2, 0)), c,
                c.add(new V(0, -dy / 2, 0)), dx, dz, tx, ty, sx, sy, sz, s0, s1);
    }

    private static void cap(List<Quad> q, int layer, V[] r, int tx, int ty,
            int sx, int sz, boolean start) {
        // The start cap lists the ring in reverse, so its normal points the opposite way from the
        // end cap.
        if (start) add(q, layer, r[3], r[2], r[1], r[0],
                tx / 64.0F + .00012207031F, ty / 64.0F + .00012207031F,
                (tx + sx) / 64.0F - .00012207031F, (ty + sz) / 64.0F - .00012207031F);
        else add(q, layer, r[0], r[1], r[2], r[3],
                tx / 64.0F + .00012207031F, ty / 64.0F + .00012207031F,
                (tx + sx) / 64.0F - .00012207031F, (ty + sz) / 64.0F - .00012207031F);
    }

    private static Vertex v(V pos, float u, float vv) { return new Vertex(pos, u, vv); }

    private static void add(List<Quad> q, int layer, V a, V b, V c, V d,
            float u0, float v0, float u1, float v1) {
        // The normal is (d - a) cross (b - a), so it depends on the corner order given; the layer
        // becomes the quad's material.
        V n = d.sub(a).cross(b.sub(a)).norm();
        q.add(new Quad(layer, v(a, u0, v0), v(b, u1, v0), v(c, u1, v1),
                v(d, u0, v1), n));
    }

}
