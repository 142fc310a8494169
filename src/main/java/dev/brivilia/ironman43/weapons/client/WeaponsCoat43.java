package dev.brivilia.ironman43.weapons.client;

import dev.brivilia.ironman43.client.Mk85Mesh43;

import java.util.Arrays;

/**
 * Poses the "rig/" groups of the third Mk85 mesh segment: each group is a rigid piece moved by its own
 * chain of hinge steps, and every posed vertex is lifted slightly along its posed normal.
 */
final class WeaponsCoat43 {

    /** Rig data parsed from a segment's "rig/" groups, cached per segment. */
    static final class Rig {
        /**
         * Segment identity is the cache key; a different segment rebuilds the rig.
         */
        final Mk85Mesh43.Seg seg;
        int[] pieceOf;      // per vertex: rigid piece id, or -1 (never posed)
        /**
         * Group name format is "rig/...;<type><sep>v,v,...;...". The part before the first ';' is
         * ignored.
         */
        float[][] hinges;   // per piece: 8-float steps (type, px,py,pz, ax,ay,az, degrees)*
        int[] quads;        // quad vertex ids carrying a piece
        /** Per vertex: its Y coordinate minus 5.9. */
        float[] path;

        Rig(Mk85Mesh43.Seg seg) { this.seg = seg; }
    }

    static final float LIFT = 0.035f;   // offset along the posed normal

    // Cached rig and reused pose buffers.
    private static Rig rig;
    static float[] pos = new float[0], nrm = new float[0];
    public static int lastQuads;
    public static String lastError = "";

    private WeaponsCoat43() {}

    static Rig rig() {
        Mk85Mesh43.Seg[] segs = Mk85Mesh43.segs();
        Mk85Mesh43.Seg s = segs != null && segs.length > 2 ? segs[2] : null;
        if (s == null) return null;
        Rig r = rig;
        // A failed or empty build is cached too: the same segment returns null without rescanning.
        if (r != null && r.seg == s) return r.pieceOf == null ? null : r;
        r = new Rig(s);
        // Cached before building so a failure is remembered.
        rig = r;
        try {
            int n = 0;
            for (String name : s.groupNames) if (name.startsWith("rig/")) n++;
            // pieceOf stays null here, so this segment is cached as having no rig.
            if (n == 0) return null;   // segment has no rig groups
            int[] pieceOf = new int[s.vertexCount];
            java.util.Arrays.fill(pieceOf, -1);
            float[][] hinges = new float[n][];
            int[] quads = new int[64];
            int nq = 0, k = 0;
            for (int g = 0; g < s.groupNames.length; g++) {
                String name = s.groupNames[g];
                if (!name.startsWith("rig/")) continue;
                String[] parts = name.split(";");
                // 8 floats per step. Missing values stay 0 and values past the seventh are
                // ignored.
                float[] h = new float[(parts.length - 1) * 8];
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i];
                    // substring(2) skips the type letter and one separator character.
                    String[] v = p.substring(2).split(",");
                    int o = (i - 1) * 8;
                    char ty = p.charAt(0);
                    // An unknown letter becomes -1.
                    h[o] = ty == 'r' ? 0 : ty == 't' ? 1 : ty == 'F' ? 2 : ty == 'R' ? 3 : -1;
                    for (int c = 0; c < v.length && c < 7; c++) h[o + 1 + c] = Float.parseFloat(v[c]);
                    // Normalise the axis of axis-carrying steps at load.
                    if (h[o] == 0 || h[o] == 2 || h[o] == 3) {
                        float l = (float) Math.sqrt(h[o + 4] * h[o + 4] + h[o + 5] * h[o + 5] + h[o + 6] * h[o + 6]);
                        if (l > 1e-6f) { h[o + 4] /= l; h[o + 5] /= l; h[o + 6] /= l; }
                    }
                }
                hinges[k] = h;
                // groupStart/groupCount count quads of 4 vertex ids each. A vertex in several rig
                // groups ends up in the last one.
                for (int q = s.groupStart[g]; q < s.groupStart[g] + s.groupCount[g]; q++) {
                    // Doubles the buffer before 4 more ids could overflow it.
                    if (nq + 4 > quads.length) quads = java.util.Arrays.copyOf(quads, quads.length * 2);
                    for (int c = 0; c < 4; c++) {
                        int id = s.q[q * 4 + c];
                        pieceOf[id] = k;
                        quads[nq++] = id;
                    }
                }
                k++;
            }
            float[] path = new float[s.vertexCount];   // Y of each vertex, offset by 5.9
            // Vertices are 10 floats each: position at 0..2, normal at 3..5.
            for (int i = 0; i < s.vertexCount; i++) path[i] = s.v[i * 10 + 1] - 5.9f;
            r.hinges = hinges;
            r.quads = java.util.Arrays.copyOf(quads, nq);
            r.path = path;
            r.pieceOf = pieceOf;   // publish last: a half-built rig is never usable
            return r;
        } catch (Throwable t) {
            lastError = String.valueOf(t);
            r.pieceOf = null;
            return null;
        }
    }

    /** Fill {@link #pos}/{@link #nrm} for the segment's posed vertices at {@code curl}. */
    static void pose(Rig r, float curl) {
        Mk85Mesh43.Seg s = r.seg;
        int n = s.vertexCount;
        // Shared buffers only grow. Entries of unposed vertices are left as they were.
        if (pos.length < n * 3) { pos = new float[n * 3]; nrm = new float[n * 3]; }

        // One matrix per piece at this curl value.
        float[][] mats = new float[r.hinges.length][];
        for (int p = 0; p < r.hinges.length; p++) mats[p] = matrix(r.hinges[p], curl);

        float[] v = s.v;
        for (int i = 0; i < n; i++) {
            int pc = r.pieceOf[i];
            if (pc < 0) continue;
            int o = i * 10;
            float[] m = mats[pc];
            float x = v[o], y = v[o + 1], z = v[o + 2];
            float nx = v[o + 3], ny = v[o + 4], nz = v[o + 5];
            float tx = m[0] * x + m[1] * y + m[2] * z + m[3];
            float ty = m[4] * x + m[5] * y + m[6] * z + m[7];
            float tz = m[8] * x + m[9] * y + m[10] * z + m[11];
            // Normals use only the 3x3 part; translation does not apply to directions.
            float ux = m[0] * nx + m[1] * ny + m[2] * nz;
            float uy = m[4] * nx + m[5] * ny + m[6] * nz;
            float uz = m[8] * nx + m[9] * ny + m[10] * nz;
            // The 1e-12 keeps a zero-length normal from dividing by zero.
            float l = (float) (1.0 / Math.sqrt(ux * ux + uy * uy + uz * uz + 1e-12));
            ux *= l; uy *= l; uz *= l;
            // Each posed position is pushed 0.035 units out along its unit normal.
            pos[i * 3] = tx + ux * LIFT;
            pos[i * 3 + 1] = ty + uy * LIFT;
            pos[i * 3 + 2] = tz + uz * LIFT;
            nrm[i * 3] = ux; nrm[i * 3 + 1] = uy; nrm[i * 3 + 2] = uz;
        }
    }

    /** Composes a piece's hinge steps at {@code curl} into an affine 3x4 row-major matrix. */
    static float[] matrix(float[] h, float curl) {
        // Steps apply in order; each new step multiplies onto the left.
        float[] a = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
        for (int i = 0; i < h.length; i += 8) {
            float type = h[i];
            float[] b;
            // A translation scales with curl; curl 0 leaves the piece in place.
            if (type == 1) {
                b = new float[] {
                    1, 0, 0, h[i + 1] * curl,
                    0, 1, 0, h[i + 2] * curl,
                    0, 0, 1, h[i + 3] * curl };
                // (translate by curl times the offset)
            } else {
                // Only type 0 rotates, by its angle times curl: 90° at curl 0.5 turns 45°. Other
                // types get angle 0 and are skipped.
                float deg = type == 0 ? h[i + 7] * curl : 0;
                if (deg == 0) continue;   // zero angle: identity step, skip
                float px = h[i + 1], py = h[i + 2], pz = h[i + 3];
                float ax = h[i + 4], ay = h[i + 5], az = h[i + 6];
                float ang = (float) Math.toRadians(deg);
                float c = (float) Math.cos(ang), s = (float) Math.sin(ang), t = 1 - c;
                float b00 = c + ax * ax * t, b01 = ax * ay * t - az * s, b02 = ax * az * t + ay * s;
                float b10 = ay * ax * t + az * s, b11 = c + ay * ay * t, b12 = ay * az * t - ax * s;
                float b20 = az * ax * t - ay * s, b21 = az * ay * t + ax * s, b22 = c + az * az * t;
                // The translation column p - B·p keeps the pivot p fixed.
                b = new float[] {
                    b00, b01, b02, px - (b00 * px + b01 * py + b02 * pz),
                    b10, b11, b12, py - (b10 * px + b11 * py + b12 * pz),
                    b20, b21, b22, pz - (b20 * px + b21 * py + b22 * pz) };
            }
            float[] r = new float[12];
            for (int row = 0; row < 3; row++)
                for (int col = 0; col < 4; col++) {
                    // The col == 3 term adds b's translation, standing in for a's implicit
                    // (0,0,0,1) row.
                    float v = b[row * 4] * a[col] + b[row * 4 + 1] * a[4 + col] + b[row * 4 + 2] * a[8 + col]
                            + (col == 3 ? b[row * 4 + 3] : 0);
                    r[row * 4 + col] = v;
                }
            a = r;
        }
        // With no effective steps this is the identity.
        return a;
    }

}
