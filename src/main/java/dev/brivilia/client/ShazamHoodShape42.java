/*
 * Builds, once at class load, a fixed hood mesh of (COLS+1) x (ROWS+1) vertices in two poses
 * stored as flat xyz arrays, with per-vertex weights, and blends the poses on demand. build
 * samples a closed outline (back edge, corner lines, rim) at equal arc length to get one boundary
 * point per column. UP rows then run from a crown direction out to that boundary over a shell
 * field, and DOWN rows run as Bezier curves from a fold line to collar points. KIND and FRAC,
 * filled during sampling, steer the per-column choices in both poses and in rest.
 */
package dev.brivilia.client;

/**
 * Shape 42: a hood mesh of COLS x ROWS quads, built once as two poses, UP (shell over the head)
 * and DOWN (folded back behind the neck). {@link #rest} blends between them.
 */
final class ShazamHoodShape42 {
    /**
     * Vertex v sits at column v % CV and row v / CV; column COLS repeats column 0 so the ring
     * closes, giving N = 49 * 11 = 539 vertices.
     */
    static final int COLS = 48, CV = COLS + 1, ROWS = 10, RV = ROWS + 1, N = CV * RV;
    /**
     * Centre and semi-axes of the shell field; shell picks AZ_BACK for positive dz and AZ_FRONT
     * otherwise.
     */
    static final float CX = 0f, CY = -3.4f, CZ = 0.25f, AX = 4.55f, AZ_BACK = 4.85f, AZ_FRONT = 4.3f;
    static final float AY_UP = 4.95f, AY_DOWN = 7.0f, PEAK = 0.7f;
    /**
     * N_XZ, N_UP and N_DOWN are shell exponents; (OX, OY, OZ) is normalised in build into the
     * crown direction of UP row 0, and EDGE_BLEND0 is the row fraction where UP radii start easing
     * toward the boundary point.
     */
    static final float N_XZ = 3.0f, N_UP = 3f, N_DOWN = 5f, OX = 0f, OY = -0.55f, OZ = 0.835f, EDGE_BLEND0 = 0.6f;
    /**
     * Full thickness, returned by thickness at h = 1 from row fraction 0.35 outward.
     */
    static final float THICK = 0.45f;
    // Fit envelope: UP vertices inside it are pushed out to it (see fit).
    static final float FIT_X = 4.55f, FIT_UP = 4.8f, FIT_DOWN = 4.4f, FIT_FRONT = 4.35f, FIT_BACK = 4.6f;

    // Left half of the rim; mirrored in loopPoints.
    static final float[][] RIM = {
                                  {-3.75f, -1.15f, -2.95f},
                                  {-4.05f, -2.35f, -3.55f}, {-4.08f, -3.95f, -3.80f},
                                  {-3.66f, -5.30f, -3.92f}, {-2.38f, -6.08f, -4.00f},
                                  {0.00f, -6.22f, -4.04f}};
    // Left half of the back edge, from the centre line outwards; mirrored in loopPoints.
    static final float[][] EDGE = {{0.00f, 1.55f, 3.30f},
            {-2.20f, 1.45f, 3.28f}, {-4.00f, 0.85f, 3.12f}, {-4.90f, -0.35f, 3.00f}, {-4.85f, -0.95f, 1.70f},
            {-4.60f, -0.98f, -0.40f}, {-4.15f, -1.04f, -2.15f}};
    /**
     * collar maps [0, 1] onto an arc of ±COLLAR_END_DEG with these radii; y runs from
     * COLLAR_Y_BACK at the middle to COLLAR_Y_END at the ends.
     */
    static final float COLLAR_RX = 4.75f, COLLAR_RZ = 4.35f, COLLAR_Z0 = 0.35f, COLLAR_Y_BACK = -1.25f, COLLAR_Y_END = -1.15f, COLLAR_END_DEG = 82f;
    /**
     * The DOWN fold line is y = FOLD_Y - FOLD_CURVE (x / FOLD_HALF)^2 at z = FOLD_Z, so y = 5.7 at
     * x = 0 and 3.8 at x = ±3.8.
     */
    static final float FOLD_Y = 5.7f, FOLD_CURVE = 1.9f, FOLD_HALF = 3.8f, FOLD_Z = 3.15f;
    /**
     * Outer (rim and corner) DOWN columns bend through OUTER_Z plus a bulge, inner (edge) ones
     * through INNER_Z; SHOULDER_Y, BACK_Z and RULE_X bound the box that bodyRule clears.
     */
    static final float INNER_Z = 3.1f, OUTER_Z = 4.3f, OUTER_BULGE = 1.3f, SHOULDER_Y = -0.8f, BACK_Z = 2.95f, RULE_X = 6.5f;
    /**
     * Rounded box for envelope and pushOut, centred at (0, ENV_CY, 0); fit reuses the centre with
     * its own FIT extents.
     */
    static final float ENV_CY = -3.4f, ENV_X = 4f, ENV_UP = 4.4f, ENV_DOWN = 3.55f, ENV_FRONT = 3.95f, ENV_BACK = 4f, ENV_MARGIN = 0.35f;

    /**
     * Flat xyz per vertex at offset idx(c, r) * 3.
     */
    static final float[] UP = new float[CV * RV * 3], DOWN = new float[CV * RV * 3];
    /**
     * HEAD_W is 1 on row 0 and falls toward the last row by the column's attach amount; CAPE_UP
     * and CAPE_DOWN gate by position in each pose.
     */
    static final float[] HEAD_W = new float[N];
    static final float[] CAPE_UP = new float[N], CAPE_DOWN = new float[N];
    /**
     * Per column: 0 back edge, 1 straight corner line, 2 rim; FRAC is the position along that
     * piece as set in loopPoints.
     */
    static final int[] KIND = new int[CV];
    static final float[] FRAC = new float[CV];
    // Points in front of this z are folded back onto it (see foldBack).
    static final float LOWER_FRONT_Z = 1.2f;

    static { build(); }

    private ShazamHoodShape42() {}

    static int idx(int c, int r) { return r * CV + c; }

    // ── field ───────────────────────────────────────────────────────────────────────
    // Superellipsoid-like shell around (CX, CY, CZ); values below 1 are inside.
    static float shell(float x, float y, float z) {
        float dx = x - CX, dy = y - CY, dz = z - CZ;
        float len = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        // up and fwd are the direction's shares along -y and +z; both are 0 at the centre to avoid
        // dividing by zero.
        float up = len > 1e-6f ? Math.max(0f, -dy / len) : 0f, fwd = len > 1e-6f ? Math.max(0f, dz / len) : 0f;
        // peak reaches 1 once up * fwd ≥ 1/2.2; e.g. up = fwd = 0.707 gives 1.1, clamped to 1, so
        // az = 4.85 + 0.7 = 5.55 and ay = 4.95 + 0.35 = 5.3.
        float peak = Math.min(1f, 2.2f * up * fwd);
        peak *= peak;
        float az = dz > 0 ? AZ_BACK + PEAK * peak : AZ_FRONT;
        float ay = dy < 0 ? AY_UP + 0.5f * PEAK * peak : AY_DOWN;
        float ny = dy < 0 ? N_UP : N_DOWN;
        return (float) (Math.pow(Math.abs(dx) / AX, N_XZ) + Math.pow(Math.abs(dz) / az, N_XZ)
                + Math.pow(Math.abs(dy) / ay, ny));
    }

    // Distance from the shell centre to the shell along a unit direction, by bisection.
    static float shellRadius(float dx, float dy, float dz) {
        // Bisection on [0, 16] assumes the field crosses 1 once along the ray; 40 halvings leave a
        // 16 / 2^40 bracket, and a surface beyond 16 yields about 16.
        float lo = 0, hi = 16;
        for (int i = 0; i < 40; i++) { float m = 0.5f * (lo + hi);
            if (shell(CX + dx * m, CY + dy * m, CZ + dz * m) < 1f) lo = m; else hi = m; }
        return 0.5f * (lo + hi);
    }

    private static float pow6(float v) { float s = v * v; return s * s * s; }

    /**
     * Scaling unit direction d by r multiplies the sum by r^6, so the box surface lies at r =
     * f^(-1/6); e.g. d = (1, 0, 0), hx = 4 gives f = 1/4096 and r = 4. Near-zero f yields 1e6.
     */
    static float boxRadius(float dx, float dy, float dz, float hx, float up, float down, float front, float back) {
        float f = pow6(dx / hx) + pow6(dy / (dy < 0 ? up : down)) + pow6(dz / (dz < 0 ? front : back));
        return f > 1e-12f ? (float) Math.pow(f, -1.0 / 6.0) : 1e6f;
    }

    /**
     * Same construction with exponent 4: squaring twice, then f^(-1/4).
     */
    static float boxRadius4(float dx, float dy, float dz, float hx, float up, float down, float front, float back) {
        float a = dx / hx, b = dy / (dy < 0 ? up : down), c = dz / (dz < 0 ? front : back);
        a *= a; b *= b; c *= c;
        float f = a*a + b*b + c*c;
        return f > 1e-12f ? (float) Math.pow(f, -0.25f) : 1e6f;
    }

    /**
     * rho sets a taper from 0.15 on row 0 to 1 from rho = 0.35 on; h blends taper up to 1, e.g.
     * row 0 with h = 0 gives 0.45 * 0.15 = 0.0675.
     */
    static float thickness(int v, float h) { float rho = (v / CV) / (float) ROWS;
        float taper = 0.15f + 0.85f * smoothstep(0f, 0.35f, rho);
        return THICK * (taper + (1f - taper) * h); }

    /**
     * Field value of the ENV box, below 1 inside.
     */
    static float envelope(float x, float y, float z) { float dy = y - ENV_CY;
        return pow6(x / ENV_X) + pow6(dy / (dy < 0 ? ENV_UP : ENV_DOWN)) + pow6(z / (z < 0 ? ENV_FRONT : ENV_BACK)); }

    /**
     * Moves the point radially from (0, ENV_CY, 0) to ENV_MARGIN beyond the ENV box and returns
     * the distance moved; a point at the centre or already far enough out stays put and returns 0.
     */
    static float pushOut(float[] p, int o) {
        float x = p[o], y = p[o+1] - ENV_CY, z = p[o+2];
        float len = (float) Math.sqrt(x*x + y*y + z*z);
        // The negated test also rejects NaN lengths.
        if (!(len > 1e-5f)) return 0f;
        float dx = x/len, dy = y/len, dz = z/len;
        float need = boxRadius(dx, dy, dz, ENV_X, ENV_UP, ENV_DOWN, ENV_FRONT, ENV_BACK) + ENV_MARGIN;
        if (len >= need) return 0f;
        p[o] = dx*need; p[o+1] = ENV_CY + dy*need; p[o+2] = dz*need;
        return need - len;
    }

    // Moves a point inside the body box out through its nearest face (top or back).
    static float bodyRule(float[] p, int o) { float x = p[o], y = p[o+1], z = p[o+2];
        if (Math.abs(x) > RULE_X || y <= SHOULDER_Y || z >= BACK_Z) return 0f;
        float up = y - SHOULDER_Y, out = BACK_Z - z;
        // The shorter move wins, ties going to the y plane; e.g. y = 0, z = 2 gives up = 0.8, out
        // = 0.95, so y becomes -0.8 and 0.8 is returned.
        if (up <= out) { p[o+1] = SHOULDER_Y; return up; }
        p[o+2] = BACK_Z; return out; }

    // ── build ───────────────────────────────────────────────────────────────────────
    private static void build() {
        // The outline is sampled densely, then resampled by arc length, because spline spaces
        // samples by parameter, not distance.
        final int dense = 960;
        float[] loop = new float[(dense + 1) * 3];
        int[] kind = new int[dense + 1]; float[] frac = new float[dense + 1];
        loopPoints(loop, kind, frac, dense);
        float[] cum = new float[dense + 1];
        for (int i = 1; i <= dense; i++) {
            float dx = loop[i*3] - loop[i*3-3], dy = loop[i*3+1] - loop[i*3-2], dz = loop[i*3+2] - loop[i*3-1];
            cum[i] = cum[i-1] + (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        }
        float total = cum[dense];
        float[] bnd = new float[(COLS + 1) * 3];
        int k = 0;
        for (int c = 0; c <= COLS; c++) {
            float s = total * c / COLS;
            while (k < dense - 1 && cum[k+1] < s) k++;
            float f = cum[k+1] > cum[k] ? (s - cum[k]) / (cum[k+1] - cum[k]) : 0f;
            f = Math.max(0, Math.min(1, f));
            for (int a = 0; a < 3; a++) bnd[c*3+a] = loop[k*3+a] + f * (loop[k*3+3+a] - loop[k*3+a]);
            // KIND takes the nearer dense sample; FRAC interpolates.
            KIND[c] = kind[f < 0.5f ? k : k + 1];
            FRAC[c] = frac[k] + f * (frac[k+1] - frac[k]);
        }
        // Copying point 0 onto column COLS makes the seam exact rather than within rounding.
        System.arraycopy(bnd, 0, bnd, COLS * 3, 3);
        KIND[COLS] = KIND[0]; FRAC[COLS] = FRAC[0];

        float ol = (float) Math.sqrt(OX*OX + OY*OY + OZ*OZ);
        float ox = OX/ol, oy = OY/ol, oz = OZ/ol;
        for (int c = 0; c <= COLS; c++) {
            float bx = bnd[c*3] - CX, by = bnd[c*3+1] - CY, bz = bnd[c*3+2] - CZ;
            float br = (float) Math.sqrt(bx*bx + by*by + bz*bz);
            float ex = bx/br, ey = by/br, ez = bz/br;
            // Clamped so rounding cannot push acos out of range.
            float cos = Math.max(-1f, Math.min(1f, ox*ex + oy*ey + oz*ez));
            float ang = (float) Math.acos(cos);
            for (int r = 0; r <= ROWS; r++) {
                // slerp from the crown direction to the boundary direction
                float t = r / (float) ROWS, dx, dy, dz;
                // For nearly equal directions sin(ang) vanishes, so the crown direction is used.
                if (ang < 1e-4f) { dx = ox; dy = oy; dz = oz; } else {
                    float s0 = (float) (Math.sin((1 - t) * ang) / Math.sin(ang));
                    float s1 = (float) (Math.sin(t * ang) / Math.sin(ang));
                    dx = s0*ox + s1*ex; dy = s0*oy + s1*ey; dz = s0*oz + s1*ez;
                }
                float rad = shellRadius(dx, dy, dz);
                // From t = 0.6 the radius eases to br; at t = 1 the slerp gives the boundary
                // direction and rad = br, so the last row starts on the boundary point before fit
                // and bodyRule adjust it.
                rad += (br - rad) * smoothstep(EDGE_BLEND0, 1f, t);
                int i = idx(c, r) * 3;
                UP[i] = CX + dx*rad; UP[i+1] = CY + dy*rad; UP[i+2] = CZ + dz*rad;
                fit(UP, i);
                bodyRule(UP, i);
            }
        }

        float[] top = new float[3], corner = new float[3];
        for (int c = 0; c <= COLS; c++) {
            boolean outer = KIND[c] != 0;
            if (KIND[c] == 2) collar(FRAC[c], top);
            else if (KIND[c] == 1) {
                boolean left = bnd[c*3] < 0f;
                // Corner columns start at the collar end on their side: a = 0 gives x = 4.75
                // sin(-82°) ≈ -4.70.
                collar(left ? 0f : 1f, top);
                float[] e = EDGE[EDGE.length - 1];
                corner[0] = left ? e[0] : -e[0]; corner[1] = e[1]; corner[2] = e[2];
                foldBack(corner);
                // blend from the collar end towards the folded edge corner
                float f = FRAC[c];
                for (int a = 0; a < 3; a++) top[a] += f * (corner[a] - top[a]);
            } else { top[0] = bnd[c*3]; top[1] = bnd[c*3+1]; top[2] = bnd[c*3+2]; foldBack(top); }
            float fx = foldX(c);
            float layerZ = outer ? OUTER_Z : INNER_Z;
            // side is 1 at or beyond COLLAR_RX, shrinking the outer bulge to 0 there.
            float side = Math.min(1f, Math.abs(top[0]) / COLLAR_RX);
            float fy = FOLD_Y - FOLD_CURVE * (fx / FOLD_HALF) * (fx / FOLD_HALF);
            // cubic Bezier from the fold line (row 0) down to the collar point (row ROWS)
            float[] p0 = {fx, fy, FOLD_Z};
            float[] c1 = {fx + 0.35f*(top[0] - fx), fy * 0.45f,
                    layerZ + (outer ? OUTER_BULGE * (1f - side*side) : 0f)};
            float[] c2 = {top[0] * 0.97f,
                    Math.min(top[1], SHOULDER_Y) - (top[2] < BACK_Z ? 1f : 0.2f),
                    Math.max(layerZ, Math.max(top[2], 3.1000001f))};
            // Bernstein weights put row 0 on p0 and row ROWS on top.
            for (int r = 0; r <= ROWS; r++) {
                float t = r / (float) ROWS, u = 1f - t;
                float a0 = u*u*u, a1 = 3*u*u*t, a2 = 3*u*t*t, a3 = t*t*t;
                int i = idx(c, r) * 3;
                DOWN[i]   = a0*p0[0] + a1*c1[0] + a2*c2[0] + a3*top[0];
                DOWN[i+1] = a0*p0[1] + a1*c1[1] + a2*c2[1] + a3*top[1];
                DOWN[i+2] = a0*p0[2] + a1*c1[2] + a2*c2[2] + a3*top[2];
                bodyRule(DOWN, i);
            }
        }
        for (int c = 0; c <= COLS; c++) {
            float attach;
            // Rim columns stay fully on the head; edge columns near the centre line detach fully,
            // lateral ones less, e.g. |x| = 4.6 gives b = 1 and attach 0.35.
            if (KIND[c] == 2) attach = 0f; else if (KIND[c] == 1) attach = 0.3f;
            else { float b = Math.abs(UP[idx(c, ROWS) * 3]) / 4.6f;
                   attach = 1f - 0.65f * smoothstep(0.6f, 1f, b); }
            for (int r = 0; r <= ROWS; r++) {
                // HEAD_W stays 1 up to t = 0.45, then drops to 1 - attach at the last row.
                int v = idx(c, r); float t = r / (float) ROWS; HEAD_W[v] = 1f - attach * smoothstep(0.45f, 1f, t);
                float zu = UP[v*3+2], yu = UP[v*3+1];
                // CAPE_UP takes the detached share only inside these z and y bands of UP;
                // CAPE_DOWN gates DOWN positions alone.
                CAPE_UP[v] = (1f - HEAD_W[v]) * smoothstep(2.4f, 3.1f, zu) * smoothstep(-0.6f, 0.4f, yu);
                float zd = DOWN[v*3+2], yd = DOWN[v*3+1];
                CAPE_DOWN[v] = smoothstep(2.5f, 3.0f, zd) * smoothstep(-0.4f, 0.8f, yd);
            }
        }
    }

    // Pushes a vertex out to the fit envelope; weakened low down near the front.
    private static void fit(float[] p, int i) {
        // Measured from (0, ENV_CY, 0) like pushOut, but against the FIT box with no margin.
        float x = p[i], y = p[i+1] - ENV_CY, z = p[i+2];
        float len = (float) Math.sqrt(x*x + y*y + z*z);
        if (!(len > 1e-5f)) return;
        float need = boxRadius(x/len, y/len, z/len, FIT_X, FIT_UP, FIT_DOWN, FIT_FRONT, FIT_BACK);
        // w is 0 where y ≥ -0.6 and z ≤ 2, 1 where y ≤ -1.6 or z ≥ 3, blending between.
        float w = 1f - smoothstep(-1.6f, -0.6f, p[i+1]) * (1f - smoothstep(2f, 3f, p[i+2]));
        if (len < need && w > 0f) {
            // k covers the fraction w of the way to need; e.g. len 3, need 4, w 0.5 gives k ≈
            // 1.167 and radius 3.5.
            float k = 1f + (need / len - 1f) * w;
            p[i] = x*k; p[i+1] = ENV_CY + y*k; p[i+2] = z*k;
        }
    }

    private static void foldBack(float[] p) {
        // When z is clamped, x is also capped at 4.5 keeping its sign.
        if (p[2] < LOWER_FRONT_Z) { p[2] = LOWER_FRONT_Z; p[0] = Math.copySign(Math.min(Math.abs(p[0]), 4.5f), p[0]); }
    }

    private static float foldX(int c) {
        float x = UP[idx(c, ROWS) * 3], sign = x < 0f ? -1f : 1f;
        // Rim columns span -FOLD_HALF to +FOLD_HALF by FRAC; corner columns pin to their side's
        // end; edge columns grow with FRAC from 0 on the centre line, reaching the end at FRAC ≈
        // 0.91.
        if (KIND[c] == 2) return FOLD_HALF * (2f * FRAC[c] - 1f);
        if (KIND[c] == 1) return sign * FOLD_HALF;
        return sign * FOLD_HALF * Math.min(1f, FRAC[c] * 1.1f);
    }

    // Point on the collar arc for a in [0, 1], spanning -COLLAR_END_DEG..+COLLAR_END_DEG.
    static void collar(float a, float[] out) {
        // e.g. a = 0.5 gives phi = 0 and the point (0, -1.25, 4.7).
        double phi = Math.toRadians((2f * a - 1f) * COLLAR_END_DEG);
        float s = (float) Math.sin(phi), c = (float) Math.cos(phi);
        out[0] = COLLAR_RX * s;
        out[2] = COLLAR_Z0 + COLLAR_RZ * c;
        out[1] = COLLAR_Y_BACK + (COLLAR_Y_END - COLLAR_Y_BACK) * Math.abs(s);
    }

    // ── closed outline: left edge → left corner → rim → right corner → right edge ──
    private static void loopPoints(float[] out, int[] kind, float[] frac, int dense) {
        int nEdge = EDGE.length, nRim = RIM.length;
        float[][] rimFull = new float[nRim * 2 - 1][];
        // rimFull mirrors RIM about x = 0 sharing its last point, so 6 entries become 11.
        for (int i = 0; i < nRim; i++) { rimFull[i] = RIM[i]; rimFull[nRim*2-2-i] = new float[]{-RIM[i][0], RIM[i][1], RIM[i][2]}; }
        float[][] rightEdge = new float[nEdge][];
        for (int i = 0; i < nEdge; i++) { float[] e = EDGE[nEdge-1-i]; rightEdge[i] = new float[]{-e[0], e[1], e[2]}; }
        // straight segments joining the edge ends to the rim ends on each side
        float[] cornerL = EDGE[nEdge-1], jawL = RIM[0], jawR = rimFull[rimFull.length-1], cornerR = rightEdge[0];
        float lEdge = polyLen(EDGE), lRim = polyLen(rimFull);
        // One short length serves both sides since the right is the mirror of the left.
        float lShort = dist(cornerL, jawL);
        float total = 2 * lEdge + lRim + 2 * lShort;
        // Short lines get at least 2 samples each; the rim takes the rest so the five pieces total
        // exactly dense.
        int n0 = Math.round(dense * lEdge / total), n1 = Math.max(2, Math.round(dense * lShort / total));
        int n2 = dense - 2 * n0 - 2 * n1;
        int o = 0;
        // Each piece writes n samples stopping short of its end point, where the next starts. FRAC
        // runs 0→1 on the left edge, 1→0 on the left line, 0→1 on rim and right line, 1→0 on the
        // right edge.
        o = spline(EDGE, n0, out, kind, frac, o, 0, 0, 1);
        o = line(cornerL, jawL, n1, out, kind, frac, o, 1, 1, 0);
        o = spline(rimFull, n2, out, kind, frac, o, 2, 0, 1);
        o = line(jawR, cornerR, n1, out, kind, frac, o, 1, 0, 1);
        o = spline(rightEdge, n0, out, kind, frac, o, 0, 1, 0);
        // Point dense repeats point 0; the right edge ends at mirrored EDGE[0], which has x = 0
        // and so equals it.
        out[o*3] = out[0]; out[o*3+1] = out[1]; out[o*3+2] = out[2]; kind[o] = 0; frac[o] = 0f;
    }

    /**
     * b itself is left for the next piece.
     */
    private static int line(float[] a, float[] b, int n, float[] out, int[] kind, float[] frac, int o, int k, float f0, float f1) {
        for (int i = 0; i < n; i++) { float t = i / (float) n;
            out[o*3] = a[0] + (b[0]-a[0])*t; out[o*3+1] = a[1] + (b[1]-a[1])*t; out[o*3+2] = a[2] + (b[2]-a[2])*t;
            kind[o] = k; frac[o] = f0 + (f1-f0)*t; o++; }
        return o;
    }

    /**
     * Endpoints are repeated as outer controls; u is spread evenly over segments, so spacing
     * follows the parameter, not the length.
     */
    private static int spline(float[][] pts, int n, float[] out, int[] kind, float[] frac, int o, int k, float f0, float f1) {
        int segs = pts.length - 1;
        for (int i = 0; i < n; i++) {
            float u = i / (float) n * segs;
            // Capping s at segs - 1 keeps pts[s + 1] in range.
            int s = Math.min(segs - 1, (int)u); float t = u - s;
            float[] p0 = pts[Math.max(0, s - 1)], p1 = pts[s], p2 = pts[s + 1], p3 = pts[Math.min(segs, s + 2)];
            for (int a = 0; a < 3; a++)
                out[o*3+a] = catmull(p0[a], p1[a], p2[a], p3[a], t);
            kind[o] = k; frac[o] = f0 + (f1 - f0) * (i / (float) n); o++;
        }
        return o;
    }
    /**
     * Uniform Catmull-Rom: p1 at t = 0, p2 at t = 1.
     */
    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        float t2 = t*t, t3 = t2*t;
        return 0.5f*(2*p1 + (-p0+p2)*t + (2*p0-5*p1+4*p2-p3)*t2 + (-p0+3*p1-3*p2+p3)*t3);
    }

    private static float polyLen(float[][] p) {
        float l = 0; for (int i = 1; i < p.length; i++) l += dist(p[i-1], p[i]); return l; }
    private static float dist(float[] a, float[] b) {
        float dx = a[0]-b[0], dy = a[1]-b[1], dz = a[2]-b[2]; return (float) Math.sqrt(dx*dx+dy*dy+dz*dz); }

    static float smoothstep(float e0, float e1, float x) {
        // Clamped Hermite step: 0 at or below e0, 1 at or above e1.
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0))); return t * t * (3f - 2f * t); }

    // Blends vertex v from UP (h = 1) to DOWN (h = 0); rim rows lead and bulge out mid-way.
    static void rest(int v, float h, float[] out, int o) {
        // rimness is the row fraction on rim columns and a quarter of it elsewhere.
        float rimness = KIND[v % CV] == 2 ? (v / CV) / (float) ROWS : 0.25f * (v / CV) / (float) ROWS;
        float t = 1f - h;
        float lead = 0.15f * rimness;
        // t reaches 1 once 1 - h ≥ 1 - lead, so h = 0 lands exactly on DOWN for every vertex; with
        // rimness ≤ 0.5, h = 1 gives t = 0, exactly UP.
        t = Math.max(0f, Math.min(1f, (t - 0.075f + lead) / 0.925f));
        t = t*t*(3f - 2f*t);
        int i = v*3;
        for (int a = 0; a < 3; a++) out[o+a] = UP[i+a] + (DOWN[i+a] - UP[i+a]) * t;
        // bump is 0 at both ends and 1 at t = 0.5; e.g. rimness 1, h = 0.5: t = 0.575/0.925 ≈
        // 0.622, smoothed ≈ 0.679, bump ≈ 0.872, so y drops ≈ 2.09 and z rises ≈ 1.22.
        float bump = 4f * t * (1f - t);
        out[o+1] -= bump * 2.4f * rimness;
        out[o+2] += bump * 1.4f * rimness;
    }

}
