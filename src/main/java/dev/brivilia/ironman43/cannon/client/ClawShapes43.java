/*
 * Builds the right claw mesh of a cannon model and the animated arcs between its jaws. The shell
 * is a stack of superellipse cross-sections along y, shaped by Hermite-interpolated profile tables
 * and by separate rules past the hinge for the upper and lower jaws. Relief plates, cuts and
 * grooves are traced in photo pixels and laid onto the shell through a lazily filled chart: each
 * shell row is sampled by arc length w and by projected photo height, so fromPhoto maps a pixel to
 * chart (y, w) and side, lifted and shellOut map chart points back to 3D. build() fills the chart
 * first and then emits every part through one CannonShapes43.Builder; claw() caches that mesh and
 * hands out mirrored or plain copies, while arcs() recomputes arc polylines each frame from time
 * and activation.
 */
package dev.brivilia.ironman43.cannon.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Geometry of the cannon claw: the shell surface, its mapping to and from
 * the reference photo, the relief plates and cuts laid onto it, the jaws,
 * teeth, bezel, orb and the animated arcs between the jaws.
 */
public final class ClawShapes43 {
    /**
     * Static geometry holder; never instantiated.
     */
    private ClawShapes43() {}

    static float smooth(float t) { return CannonShapes43.smooth(t); }
    /**
     * Unclamped: t outside 0..1 extrapolates, which tOf-style callers rely on nowhere but plate
     * and wall interpolation keep t inside.
     */
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }
    /**
     * Clamps to 0..1; used for the u/v jaw fractions, chart row fractions and mask-driven uvs.
     */
    static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    // texture regions {x, y, w, h}
    public static final int[] R_CLAW = {256, 496, 512, 336};
    /**
     * Sits directly below R_CLAW (496 + 336 = 832), and R_CLAW_RIM sits below this one (832 + 96 =
     * 928).
     */
    public static final int[] R_CLAW_IN = {256, 832, 512, 96};
    public static final int[] R_CLAW_RIM = {256, 928, 512, 32};
    public static final int[] R_CLAW_TEETH = {768, 384, 128, 64};
    public static final int[] R_CLAW_FRAME = {768, 448, 128, 64};
    public static final int[] R_CLAW_ORB = {896, 384, 128, 128};
    public static final int[] R_CLAW_THROAT = {768, 512, 128, 128};
    public static final int[] R_CLAW_BAND = {768, 640, 256, 128};
    /**
     * Shares its origin with R_CLAW_BAND and covers its first 136 texels; R_CUT_BRACKET starts at
     * 768 + 136 = 904.
     */
    public static final int[] R_CUT_CIRCUIT = {768, 640, 136, 128};
    public static final int[] R_CUT_BRACKET = {904, 640, 88, 56};
    /**
     * Placed under R_CUT_BRACKET, whose height ends at 640 + 56 = 696.
     */
    public static final int[] R_CUT_BRACKET_IN = {904, 696, 72, 48};
    public static final int[] R_GROOVE = {992, 640, 32, 64};
    /**
     * R_THROAT_RING, R_THROAT_BACK and R_CUT_WINDOW stack inside R_CLAW_THROAT: 512 + 40 = 552,
     * 552 + 24 = 576, 576 + 64 = 640, using all 128 rows.
     */
    public static final int[] R_THROAT_RING = {768, 512, 128, 40};
    public static final int[] R_THROAT_BACK = {768, 552, 128, 24};
    public static final int[] R_CUT_WINDOW = {768, 576, 128, 64};

    // part ids
    public static final byte P_CLAW = 12;
    /**
     * Part ids are passed as the last argument of every face call, so each surface is tagged with
     * the id of the piece it belongs to.
     */
    public static final byte P_CLAW_IN = 13;
    public static final byte P_CLAW_TOOTH = 14;
    public static final byte P_CLAW_ORB = 15;
    public static final byte P_CLAW_FRAME = 16;
    public static final byte P_CLAW_THROAT = 17;
    public static final byte P_CLAW_RIM = 18;

    /**
     * Every emitted x is an offset from CX; the chart, side and mask code all work in offsets from
     * this centre plane.
     */
    public static final float CX = -1f;
    /**
     * Y_HINGE separates the rear shell (profile tables) from the two jaws (uU and uL ramps).
     */
    public static final float Y0 = 4.5f, Y_ARM = 4.5f, Y_HINGE = 12.3f;
    /**
     * The upper jaw reaches further forward than the lower one, so uU and uL use different spans.
     */
    public static final float Y_UT = 16.2f, Y_LT = 15.95f;
    /**
     * Distance from this y is written into vertex slot 5 by common().
     */
    public static final float Y_SEED = 7.1f;
    /**
     * Equals 16.2 − 4.5 = 11.7, the y span that texU maps onto 0..1.
     */
    public static final float LEN = Y_UT - Y0;
    /**
     * Outer radius of the collar's rear face in elbow().
     */
    public static final float R_ARM = 2.06f;
    /**
     * Collar radius blends from R_JA0 at Y_CUT to R_JA1 near Y_ARM; R_JA1 is also the inner radius
     * of the elbow rim.
     */
    public static final float R_JA0 = 1.9f, R_JA1 = 1.74f;
    /**
     * y of the collar's rear face, behind the shell start at Y_ARM.
     */
    public static final float Y_CUT = 3.4f;
    /**
     * Number of |sin| humps across the collar's length.
     */
    public static final int JOINT_RIBS = 3;

    // superellipse exponents: rear value blends to top/bottom values
    public static final float N_TOP = 2.5f, N_BOT = 4f, N_REAR = 4f, SQ_LEN = 2.8f;
    /**
     * Centre z of the upper jaw cross-section at the hinge and at the tip; negative z is the top
     * side, matching TZ.
     */
    public static final float ZU0 = -0.42f, ZU1 = -1.55f;
    /**
     * Centre z of the lower jaw at the hinge and the tip.
     */
    public static final float ZL0 = 1.95f, ZL1 = 2.0f;
    /**
     * Extra z added to the upper jaw centre over the last 22 % of uU, curling the tip downward.
     */
    public static final float HOOK = 0.22f;
    /**
     * Half-widths the jaws narrow to at their tips.
     */
    public static final float AU_TIP = 1.5f, AL_TIP = 1.25f;
    /**
     * PART is the y span of the rear-to-jaw blend starting at y = 9.9; H_TOP is the lift of the
     * head plate; CHAMFER is how far a plate wall's foot steps outward.
     */
    public static final float PART = 2.4f, H_TOP = .12f, CHAMFER = .06f;
    /**
     * Lip widths taper linearly from hinge to tip through uU and uL.
     */
    public static final float LIP_U0 = .38f, LIP_U1 = .3f;
    public static final float LIP_L0 = .36f, LIP_L1 = .28f;
    /**
     * ROOF is subtracted from hTop for the vault height; TROUGH0/1 set the trough depth, capped by
     * trough().
     */
    public static final float ROOF = .34f, TROUGH0 = .24f, TROUGH1 = .13f;
    public static final float NOSE_U = .5f, NOSE_L = .34f;

    /**
     * Front face y of the bezel; matches the last front entries of BEZ_PROFILE.
     */
    public static final float Y_BEZ = 12.85f;
    /**
     * Inner and outer bezel radii (1.0 and 1.36 in BEZ_PROFILE); BEZ_C equals the chamfer step
     * 1.36 − 1.29.
     */
    public static final float BEZ_RI = 1f, BEZ_RO = 1.36f, BEZ_C = .07f;
    /**
     * Orb centre; ORB_Z is also the axis height used by the throat, bezel and sectionR.
     */
    public static final float ORB_Y = 12.81f, ORB_Z = 0.76500005f;
    public static final float ORB_R = 0.84f;
    public static final float[] MUZZLE = {CX, 13.77f, ORB_Z};

    /**
     * Side-tooth counts per jaw side and the count of smaller teeth across each tip.
     */
    public static final int TEETH_U = 12, TEETH_L = 16, TEETH_TIP = 4;
    /**
     * Half extents of the octagonal tooth base in x and y, applied to OCT.
     */
    public static final float TOOTH_HY = .095f, TOOTH_HX = .10f;
    /**
     * Base tooth heights for upper and lower jaws before the up-to-25 % taper toward the tip.
     */
    public static final float TOOTH_HU = .3f, TOOTH_HL = .42f;

    /**
     * inGroove compares squared distance with (GROOVE_W / 2)² = 0.0375² = 0.00140625.
     */
    public static final float GROOVE_W = .075f, GROOVE_D = .045f;

    // top and bottom profile lines (y -> z) and side half-width (y -> a)
    static final float[] TY = {3.10f, 4.60f, 6.20f, 7.80f, 9.40f, 10.80f,
            11.80f, 12.60f, 13.50f, 14.40f, 15.30f, 16.20f};
    /**
     * Top-line z values, all negative, so the top of the shell lies at negative z.
     */
    static final float[] TZ = {-1.84f, -1.90f, -2.16f, -2.42f, -2.60f, -2.71f,
            -2.75f, -2.72f, -2.64f, -2.50f, -2.30f, -2.08f};
    /**
     * Extends one knot further than TY, ending exactly at Y_LT = 15.95.
     */
    static final float[] BY = {3.10f, 4.60f, 6.20f, 7.80f, 9.40f, 10.80f,
            11.80f, 12.60f, 13.50f, 14.40f, 15.20f, 15.70f, 15.95f};
    static final float[] BZ = {1.82f, 1.88f, 2.06f, 2.25f, 2.41f, 2.52f,
            2.57f, 2.60f, 2.60f, 2.58f, 2.54f, 2.47f, 2.40f};
    /**
     * Ends at Y_HINGE = 12.3; curve() clamps beyond the last knot, so width(y) stays 2.33 for any
     * y past the hinge.
     */
    static final float[] AY = {3.10f, 4.60f, 6.40f, 8.40f, 10.50f, 12.30f};
    static final float[] AW = {1.86f, 1.88f, 2.06f, 2.22f, 2.32f, 2.33f};

    // photo projection: origin, axial direction and axial photo offsets
    public static final float OX = 780f, OY = 430f;
    /**
     * Unit axis direction in photo pixels (0.9646² + 0.2643² ≈ 1); its perpendicular (−DY, DX)
     * carries the height h.
     */
    public static final float DX = -0.9646f, DY = -0.2643f;
    /**
     * Photo t values at Y_ARM, Y_HINGE and Y_UT; tOf and yOfT interpolate piecewise between them.
     */
    public static final float T_ARM = 35f, T_HINGE = 505f, T_TIP = 745f;
    /**
     * HS converts world units to photo pixels across the axis (h = H0 + pr / HS), so one world
     * unit is about 56.5 px.
     */
    public static final float HS = 0.0177f, H0 = 10f;
    /**
     * A sine/cosine pair (squares sum to about 1) that tilts (x, z) before projecting onto the
     * photo height.
     */
    public static final float ELEV_S = 0.0872f, ELEV_C = 0.9962f;

    // cubic Hermite interpolation through (xs, ys)
    static float curve(float[] xs, float[] ys, float x) {
        // Clamps to the end values outside the knot range, then finds the interval by linear scan
        // and evaluates a cubic Hermite with tangents from slope() scaled by the interval width;
        // e.g. curve(AY, AW, 13) returns 2.33 without interpolating.
        int n = xs.length;
        if (x <= xs[0]) return ys[0];
        if (x >= xs[n - 1]) return ys[n - 1];
        int i = 0; while (x > xs[i + 1]) i++;
        float h = xs[i + 1] - xs[i], t = (x - xs[i]) / h;
        float m0 = slope(xs, ys, i) * h, m1 = slope(xs, ys, i + 1) * h;
        float t2 = t * t, t3 = t2 * t;
        return (2 * t3 - 3 * t2 + 1) * ys[i] + (t3 - 2 * t2 + t) * m0 + (-2 * t3 + 3 * t2) * ys[i + 1]
                + (t3 - t2) * m1;
    }

    /**
     * Centred difference over the neighbours, one-sided at the ends: at i = 0 it uses knots 0 and
     * 1.
     */
    static float slope(float[] xs, float[] ys, int i) {
        int a = Math.max(0, i - 1), b = Math.min(xs.length - 1, i + 1);
        return (ys[b] - ys[a]) / (xs[b] - xs[a]);
    }

    /**
     * 0 at the hinge, 1 at Y_UT; y = 14.25 gives (14.25 − 12.3) / 3.9 = 0.5.
     */
    public static float uU(float y) { return clamp01((y - Y_HINGE) / (Y_UT - Y_HINGE)); }
    /**
     * Same ramp over the shorter lower span of 3.65.
     */
    public static float uL(float y) { return clamp01((y - Y_HINGE) / (Y_LT - Y_HINGE)); }
    public static float topLine(float y) { return curve(TY, TZ, y); }
    public static float botLine(float y) { return curve(BY, BZ, y); }
    public static float width(float y) { return curve(AY, AW, y); }
    /**
     * 60 % of the way from the top line to the bottom line, the rear centre the jaws blend away
     * from.
     */
    public static float zMid(float y) { return lerp(topLine(y), botLine(y), .6f); }
    /**
     * Argument reaches 1 at y = 9.9 + 2.4 = 12.3, exactly at the hinge.
     */
    static float part(float y) { return smooth((y - 9.9f) / PART); }

    /**
     * Rear branch moves from zMid toward ZU0 as part() rises, so both branches aim at ZU0 at the
     * hinge; the front branch adds the HOOK curl once uU passes .78.
     */
    public static float zTop(float y) {
        if (y <= Y_HINGE) return lerp(zMid(y), ZU0, part(y));
        float u = uU(y);
        return lerp(ZU0, ZU1, u) + HOOK * smooth((u - .78f) / .22f);
    }
    /**
     * Vertical semi-axis of the upper superellipse: distance from the jaw centre up to the top
     * line, never negative.
     */
    public static float hTop(float y) { return Math.max(0, zTop(y) - topLine(y)); }
    /**
     * Past the hinge the width shrinks from the hinge width toward AU_TIP with exponent 1.1 on uU.
     */
    public static float aTop(float y) {
        return y <= Y_HINGE ? width(y) : lerp(width(Y_HINGE), AU_TIP, (float) Math.pow(uU(y), 1.1));
    }
    /**
     * Same rear blend toward ZL0, then a linear move to ZL1 along uL.
     */
    public static float zBot(float y) {
        return y <= Y_HINGE ? lerp(zMid(y), ZL0, part(y)) : lerp(ZL0, ZL1, uL(y));
    }
    /**
     * Vertical semi-axis of the lower half, floored at 0.
     */
    public static float hBot(float y) { return Math.max(0, botLine(y) - zBot(y)); }
    /**
     * Exponent 0.8 narrows the lower jaw faster near the hinge than the upper one.
     */
    public static float aBot(float y) {
        return y <= Y_HINGE ? width(y) : lerp(width(Y_HINGE), AL_TIP, (float) Math.pow(uL(y), 0.8));
    }
    /**
     * Exponent is N_REAR at Y_ARM and reaches the top or bottom value SQ_LEN further forward.
     */
    static float expo(float y, boolean top) {
        return lerp(N_REAR, top ? N_TOP : N_BOT, smooth((y - Y_ARM) / SQ_LEN));
    }

    // superellipse cross-section point at angle phi (0 = top, pi = bottom)
    public static void shell(double phi, float y, float[] p) {
        // sz ≤ 0 selects the upper half; r solves |sx/a|^n + |sz/h|^n = 1 along the ray. At phi =
        // 0, r = h and z = zTop − hTop = topLine(y). A collapsed semi-axis leaves r = 0, putting
        // the point at the centre.
        float sx = (float) Math.sin(phi), sz = (float) -Math.cos(phi); boolean top = sz <= 0;
        float a = top ? aTop(y) : aBot(y), h = top ? hTop(y) : hBot(y), zc = top ? zTop(y) : zBot(y), n = expo(y, top);
        double r = 0;
        if (a > 1e-5f && h > 1e-5f) r = 1 / Math.pow(Math.pow(Math.abs(sx) / a, n) + Math.pow(Math.abs(sz) / h, n), 1.0 / n);
        p[0] = CX + (float) (r * sx); p[1] = y; p[2] = zc + (float) (r * sz);
    }

    /**
     * Lip widths, narrowing toward each tip.
     */
    public static float lipU(float y) { return lerp(LIP_U0, LIP_U1, uU(y)); }
    public static float lipL(float y) { return lerp(LIP_L0, LIP_L1, uL(y)); }
    /**
     * Trough depth is capped so it stays H_TOP short of the bottom half-height.
     */
    public static float trough(float y) { return Math.min(lerp(TROUGH0, TROUGH1, uL(y)), hBot(y) - H_TOP); }

    // emits a face with its uv kept half a texel inside the region
    static void face(CannonShapes43.Builder b, CannonShapes43.Surf s, int na, int nb, int[] region, byte p) {
        // Wraps the surface function so u and v stay half a texel inside the region; for R_CLAW
        // (512 wide) u is held within [1/1024, 1 − 1/1024], which keeps sampling off neighbouring
        // regions.
        b.face((a, t, o) -> { s.at(a, t, o);
            o[3] = Math.max(.5f / region[2], Math.min(1 - .5f / region[2], o[3]));
            o[4] = Math.max(.5f / region[3], Math.min(1 - .5f / region[3], o[4])); }, na, nb, region, p);
    }

    /**
     * Called by every vertex writer after the position is set; fills slots 5–8, e.g. y = 9.1 gives
     * slot 5 = 2.0.
     */
    static void common(float x, float y, float z, float[] o) {
        o[5] = Math.abs(y - Y_SEED); o[6] = -1; o[7] = y; o[8] = 0;
    }

    /**
     * Traced upper outline: photo t against photo height h, used below the hinge by toPhoto.
     */
    static final float[] PT_T = {35f, 43f, 101f, 158f, 216f, 272f, 327f,
            380f, 433f, 485f, 537f};
    static final float[] PT_H = {40f, 45f, 68f, 86f, 109f, 122f, 133f, 140f,
            143f, 144f, 143f};
    /**
     * Traced lower outline, with negative heights on the other side of the axis.
     */
    static final float[] PB_T = {13f, 60f, 109f, 160f, 211f, 262f, 313f,
            363f, 413f, 464f, 514f, 566f};
    static final float[] PB_H = {-66f, -86f, -94f, -98f, -101f, -105f,
            -108f, -115f, -121f, -125f, -128.5f, -129f};

    /**
     * Piecewise-linear lookup clamped to the end values; used for the traced outlines.
     */
    static float lin(float[] xs, float[] ys, float t) {
        if (t <= xs[0]) return ys[0];
        for (int i = 0; i + 1 < xs.length; i++)
            if (t <= xs[i + 1])
                return lerp(ys[i], ys[i + 1],
                        (t - xs[i]) / (xs[i + 1] - xs[i]));
        return ys[ys.length - 1];
    }

    /**
     * Maps y to photo t in two linear pieces, extrapolating outside them; y = 8.4 gives 35 + (3.9
     * / 7.8) · 470 = 270.
     */
    public static float tOf(float y) {
        return y <= Y_HINGE ? T_ARM + (y - Y_ARM) / (Y_HINGE - Y_ARM)
                * (T_HINGE - T_ARM) : T_HINGE + (y - Y_HINGE)
                / (Y_UT - Y_HINGE) * (T_TIP - T_HINGE);
    }

    /**
     * Inverse of tOf; t = 270 gives back y = 8.4.
     */
    public static float yOfT(float t) {
        return t <= T_HINGE ? Y_ARM + (t - T_ARM) / (T_HINGE - T_ARM)
                * (Y_HINGE - Y_ARM) : Y_HINGE + (t - T_HINGE)
                / (T_TIP - T_HINGE) * (Y_UT - Y_HINGE);
    }

    /**
     * pr is the tilted (x, z) projection and h its pixel height. Below the hinge f places pr
     * between the top line (0) and bottom line (1) of that row and reads a height from the traced
     * outlines, and smooth((y − 11.3) / 1) hands back to the analytic height by the hinge.
     */
    public static void toPhoto(float y, float z, float x, float[] q) {
        float t = tOf(y);
        float pr = -(x * ELEV_S + z * ELEV_C);
        float h = H0 + pr / HS;
        if (y < Y_HINGE) { // below the hinge, blend toward the traced outline
            float pTop = -topLine(y) * ELEV_C, pBot = -botLine(y) * ELEV_C;
            float f = (pTop - pr) / (pTop - pBot);
            float hn = lerp(lin(PT_T, PT_H, t), lin(PB_T, PB_H, t), f);
            h = lerp(hn, h, smooth((y - 11.3f) / 1.0f));
        }
        // Position is origin + t along (DX, DY) + h along the perpendicular (−DY, DX).
        q[0] = OX + t * DX - h * DY;
        q[1] = OY + t * DY + h * DX;
    }

    /**
     * Inverse of the perpendicular part of toPhoto: with a unit axis, (q − O) · (−DY, DX) gives
     * back h.
     */
    static float photoH(float px, float py) {
        return (px - OX) * -DY + (py - OY) * DX;
    }

    /**
     * Polyline or polygon in photo pixels with a cached bounding box used to skip far queries.
     */
    public static final class Shape {
        public final float[] p; // (x,y) pairs
        public final boolean closed;
        /**
         * side is overwritten by every call to d, so it only describes the most recent query.
         */
        public final float x0, y0, x1, y1; public float side;
        Shape(boolean closed, float... p) {
            this.p = p; this.closed = closed;
            // Bounding box starts inverted so the first vertex sets it.
            float a = 1e9f, b = 1e9f, c = -1e9f, d = -1e9f;
            for (int i = 0; i < p.length; i += 2) {
                a = Math.min(a, p[i]); c = Math.max(c, p[i]);
                b = Math.min(b, p[i + 1]); d = Math.max(d, p[i + 1]);
            }
            x0 = a; y0 = b; x1 = c; y1 = d;
        }
        /**
         * Box test widened by margin m; callers use it before the costlier distance.
         */
        public boolean near(float px, float py, float m) {
            return px > x0 - m && px < x1 + m && py > y0 - m && py < y1 + m;
        }
        // photo-space distance to the outline; negative inside closed shapes
        public float d(float px, float py) {
            // Tracks the nearest segment's squared distance and the cross-product sign of that
            // segment, and toggles an inside flag by counting edges crossed to the right of the
            // point. Example: square (0,0)-(10,0)-(10,10)-(0,10) queried at (5,5) gives distance
            // 5, inside, so −5.
            int n = p.length / 2; float best = 1e9f, sd = 0; boolean in = false;
            for (int k = 0, m = closed ? n : n - 1; k < m; k++) {
                int i = k, j = (k + 1) % n;
                float ax = p[2 * i], ay = p[2 * i + 1];
                float bx = p[2 * j], by = p[2 * j + 1];
                float ex = bx - ax, ey = by - ay;
                float l2 = ex * ex + ey * ey;
                // Zero-length segments use their start point instead of dividing by zero.
                float t = l2 > 0 ? Math.max(0, Math.min(1,
                        ((px - ax) * ex + (py - ay) * ey) / l2)) : 0;
                float dx = px - (ax + t * ex), dy = py - (ay + t * ey);
                float dd = dx * dx + dy * dy;
                if (dd < best) {
                    best = dd; sd = ex * (py - ay) - ey * (px - ax);
                }
                // Only edges straddling py reach the division, so ey is non-zero there.
                if (closed && (ay > py) != (by > py)
                        && px < ax + ex * (py - ay) / ey) in = !in;
            }
            float d = (float) Math.sqrt(best);
            side = Math.signum(sd);
            return closed && in ? -d : d;
        }
    }
    /**
     * Closed polygon: d() is negative inside.
     */
    static Shape poly(float... p) { return new Shape(true, p); }
    /**
     * Open polyline: d() is unsigned distance.
     */
    static Shape line(float... p) { return new Shape(false, p); }

    // photo-space feature outlines
    public static final Shape BRACKET = poly(
            278,266, 300,252, 316,246, 362,254, 372,264, 382,290,
            372,300, 304,301, 290,292);
    /**
     * bracketMask subtracts this inner polygon from BRACKET, leaving a ring.
     */
    public static final Shape BRACKET_IN = poly(
            293,268, 318,256, 355,262, 363,287, 305,291);
    /**
     * Removed from BRACKET_IN by bracketInMask.
     */
    public static final Shape BRACKET_SLOT = poly(
            336,272, 357,268, 365,288, 344,291);
    /**
     * C_UP begins where C_MAIN ends at (386, 337), so the traced circuit reads as one run.
     */
    public static final Shape C_MAIN = line(300,316, 342,325, 386,337);
    public static final Shape C_UP = line(386,337, 414,335, 456,324);
    public static final Shape C_DOWN = line(388,339, 398,362, 393,382, 372,397);
    public static final Shape C_TOP = line(437,291, 465,293);
    public static final Shape C_BOT = line(345,410, 381,418);

    /**
     * Indexed in parallel with LIGHT_R; circuitMask uses LIGHT_R[i] as the core radius of
     * LIGHTS[i].
     */
    public static final Shape[] LIGHTS = {C_MAIN, C_UP, C_DOWN, C_TOP, C_BOT};
    public static final float[] LIGHT_R = {5.5f, 5f, 5f, 7.5f, 7.5f};
    /**
     * Ring width added beyond each light's core radius in circuitMask.
     */
    public static final float LIGHT_FRAME = 4f;

    /**
     * Extra framed run joined onto the circuit ring with radius FRAME_TOP_R.
     */
    public static final Shape FRAME_TOP = line(372,300, 398,305, 428,307,
            470,304, 484,318, 502,327);
    public static final float FRAME_TOP_R = 3.0f;
    public static final Shape SOCKET_P = poly(
            296,304, 372,303, 386,336, 402,394, 380,404, 336,404, 302,398, 294,352);
    public static final Shape SOCK_BAR1 = line(318,362, 360,358);
    public static final Shape SOCK_BAR2 = line(322,384, 350,388);

    /**
     * Used twice: as the outline of the raised frame in relief() and as the recessed window cut.
     */
    public static final Shape WINDOW = poly(
            414,344, 444,338, 482,336, 510,338, 528,350, 536,370,
            530,392, 510,398, 470,396, 428,392, 416,382);
    /**
     * Raised as a strip of radius WINDOW_BAR_R.
     */
    public static final Shape WINDOW_BAR = line(404,342, 410,370, 408,398);
    public static final float WINDOW_FRAME = 5.0f, WINDOW_BAR_R = 3.6f;
    /**
     * WINDOW_TOP matches the window cut's base (.13) and WINDOW_FLOOR its top (−.17).
     */
    public static final float WINDOW_TOP = .13f;
    public static final float WINDOW_FLOOR = -.17f;

    /**
     * Raised from 0 to .14 in relief().
     */
    public static final Shape GOLD_P = poly(
            334,404, 398,396, 428,400, 470,404, 512,406, 532,398,
            542,378, 544,352, 566,348, 572,388, 602,400, 610,428,
            570,442, 500,446, 430,440, 340,434);
    public static final Shape GOLD_TRIM = line(330,401, 398,393, 428,397,
            470,401, 512,403, 530,395, 539,377, 541,350);
    public static final Shape[] TRACES = {
        line(420,416, 470,424, 520,428, 548,424),
        line(440,430, 492,435), line(556,372, 558,396, 582,404),
        line(350,420, 392,424, 404,432)
    };
    /**
     * Four rectangles raised from .14 to .19, sitting on top of the gold plate's .14.
     */
    public static final Shape[] CHIP = {
        poly(556,404, 568,404, 568,412, 556,412),
        poly(571,405, 583,405, 583,413, 571,413),
        poly(561,416, 573,416, 573,424, 561,424),
        poly(576,417, 590,417, 590,425, 576,425)
    };
    /**
     * Triples of x, y, radius.
     */
    public static final float[] DOTS = {586,409,3.2f, 559,425,2.6f, 596,420,2.6f};
    public static final Shape BLUE_BAR = line(604,429, 628,435);

    public static final Shape RAIL = line(300,438, 360,440, 420,444,
            480,448, 540,452, 566,454);
    /**
     * Raised from the head height H_TOP to .21.
     */
    public static final Shape VENT = poly(332,166, 360,158, 388,196,
            366,216, 342,206);
    /**
     * x, y pairs.
     */
    public static final float[] VENT_HOLES = {347,178, 356,189, 365,199, 374,209};
    /**
     * Raised from H_TOP to about .2.
     */
    public static final Shape TOP_PLATE = poly(204,128, 262,134, 310,146,
            334,158, 330,172, 296,176, 252,164, 218,148);

    /**
     * Traced head boundary; edge() maps it into the chart to define headW.
     */
    public static final Shape HEAD_EDGE = line(110,152, 160,166, 214,182, 262,198,
        312,212, 372,226, 420,232, 460,240, 500,252, 540,268, 570,284,
        592,299, 640,318, 690,338, 730,362, 752,378);
    /**
     * Each line is resampled every 6 px and mapped into the chart by grooveLines().
     */
    public static final Shape[] GROOVES = {
        line(488,212, 504,222, 510,240, 504,256, 494,262),
        line(500,326, 540,332, 580,346),
        line(586,398, 606,380, 640,370, 684,372, 712,388, 724,416, 734,452, 742,476),
        line(606,414, 632,398, 668,394, 696,404, 706,430, 712,460),
        line(566,456, 640,466, 720,482),
        line(388,200, 430,206, 470,214),
        line(520,330, 600,344, 700,362)
    };
    /**
     * Raised as a strip of radius JAW_GOLD_R to .07.
     */
    public static final Shape JAW_GOLD = line(80,380, 160,398, 230,412, 300,426);
    public static final float JAW_GOLD_R = 3.2f;
    /**
     * y range of the centre crest groove at w = 0.
     */
    public static final float CREST_Y0 = 8.20f, CREST_Y1 = 16.04f;

    // shell chart: CH_NY+1 rows along y, CH_S samples of arc length per row
    static final int CH_NY = 360;
    /**
     * Each row holds 65 samples of the top quarter arc (k 0..64), 19 interior samples on the
     * straight gap (k 65..83) and 65 samples of the bottom quarter arc, 149 in all.
     */
    static final int CH_N1 = 64, CH_N2 = 20, CH_N3 = 64, CH_NW = 148, CH_S = 149;
    /**
     * CH_DY = (16.26 − 4.44) / 360 = 0.0328333.
     */
    static final float CH_Y0 = 4.44f, CH_Y1 = 16.26f, CH_DY = 0.032833334f;
    /**
     * Per sample: cumulative arc length, x offset from CX, z and photo height; per row: total
     * length, arc at the end of the top quarter, arc at the end of the gap, and the index of the
     * lowest photo height. cW doubles as the built flag.
     */
    static float[] cW, cX, cZ, cH, cLen, cArcU, cGapEnd; static int[] cKmin;
    static float[] edgeY, edgeW;

    /**
     * Lazily fills the chart once; synchronized so concurrent first callers cannot build twice.
     * The fields are assigned together at the end, with cW, the guard, last.
     */
    public static synchronized void chart() {
        if (cW != null) return;
        int n = (CH_NY + 1) * CH_S; float[] w = new float[n], x = new float[n], z = new float[n], h = new float[n];
        float[] len = new float[CH_NY + 1], au = new float[CH_NY + 1], ge = new float[CH_NY + 1]; int[] kmin = new int[CH_NY + 1];
        float[] p = new float[3], q = new float[2];
        for (int i = 0; i <= CH_NY; i++) {
            float y = CH_Y0 + i * CH_DY, acc = 0, px = 0, pz = 0, hb = 1e9f; int best = 0;
            for (int k = 0; k <= CH_NW; k++) {
                float xo, zz;
                // Top quarter: phi 0..90 degrees from the top centre line to the side.
                if (k <= CH_N1) {
                    shell(Math.toRadians(90.0 * k / CH_N1), y, p); xo = p[0] - CX; zz = p[2];
                } else if (k < CH_N1 + CH_N2) {
                    float f = (k - CH_N1) / (float) CH_N2;
                    xo = lerp(aTop(y), aBot(y), f); zz = lerp(zTop(y), zBot(y), f);
                } else {
                    // The 1e-6 radian nudge pushes 90 degrees just past the side so sz is positive
                    // and shell() takes the bottom half instead of the top.
                    shell(Math.toRadians(90.0 + 90.0 * (k - CH_N1 - CH_N2) / CH_N3) + 1e-6, y, p);
                    xo = p[0] - CX; zz = p[2];
                }
                // Arc length is measured in the (x offset, z) plane of the row.
                if (k > 0) acc += Math.hypot(xo - px, zz - pz);
                px = xo; pz = zz; int id = i * CH_S + k; w[id] = acc; x[id] = xo; z[id] = zz;
                // Projected height lets fromPhoto find w for a photo pixel by searching this row.
                toPhoto(y, zz, xo, q); h[id] = photoH(q[0], q[1]);
                // rowW only searches from sample 0 to this lowest-height sample.
                if (h[id] < hb) { hb = h[id]; best = k; }
                if (k == CH_N1) au[i] = acc;
                if (k == CH_N1 + CH_N2) ge[i] = acc;
            }
            len[i] = acc; kmin[i] = best;
        }
        cX = x; cZ = z; cH = h; cLen = len; cArcU = au; cGapEnd = ge; cKmin = kmin; cW = w;
    }

    /**
     * Clamped to CH_NY − 1 so callers may always read row i + 1.
     */
    static int row(float y) { return Math.max(0, Math.min(CH_NY - 1, (int) Math.floor((y - CH_Y0) / CH_DY))); }
    /**
     * Clamped, so y beyond the chart reads the end rows.
     */
    static float rowF(float y, int i) { return clamp01((y - CH_Y0) / CH_DY - i); }
    /**
     * Lookups interpolate the per-row values linearly between neighbouring rows.
     */
    public static float len(float y) { chart(); int i = row(y); return lerp(cLen[i], cLen[i + 1], rowF(y, i)); }
    public static float arcU(float y) { chart(); int i = row(y); return lerp(cArcU[i], cArcU[i + 1], rowF(y, i)); }
    public static float gapEnd(float y) { chart(); int i = row(y); return lerp(cGapEnd[i], cGapEnd[i + 1], rowF(y, i)); }

    /**
     * Binary search on the non-decreasing arc lengths of row i for w, clamped at both ends, then
     * linear interpolation of x and z.
     */
    static void rowAt(int i, float w, float[] o) {
        int b = i * CH_S;
        if (w <= cW[b]) { o[0] = cX[b]; o[1] = cZ[b]; return; }
        if (w >= cW[b + CH_NW]) { o[0] = cX[b + CH_NW]; o[1] = cZ[b + CH_NW]; return; }
        // Keeps cW[lo] ≤ w < cW[hi] until the pair is adjacent.
        int lo = 0, hi = CH_NW; while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (cW[b + mid] <= w) lo = mid; else hi = mid; }
        float w0 = cW[b + lo], w1 = cW[b + hi], f = w1 > w0 ? (w - w0) / (w1 - w0) : 0;
        o[0] = lerp(cX[b + lo], cX[b + hi], f); o[1] = lerp(cZ[b + lo], cZ[b + hi], f);
    }

    /**
     * Uses |w| because the chart describes one side; callers such as lifted() flip x for negative
     * w. Reads both neighbouring rows and blends them by the row fraction.
     */
    public static void side(float y, float w, float[] o) {
        chart(); w = Math.abs(w); int i = row(y); float f = rowF(y, i);
        float[] a = new float[2], c = new float[2]; rowAt(i, w, a); rowAt(i + 1, w, c);
        o[0] = lerp(a[0], c[0], f); o[1] = lerp(a[1], c[1], f);
    }

    /**
     * Central differences with step .012: the across-tangent rotated a quarter turn gives (nx,
     * nz), and ny is chosen so the normal is orthogonal to the along-y derivative (dx/dy, 1,
     * dz/dy). A degenerate tangent falls back to (0, 0, −1).
     */
    public static void normal(float y, float w, float[] n) {
        float e = .012f, aw = Math.abs(w);
        float[] a = new float[2], c = new float[2], d = new float[2], f = new float[2];
        // Floor at 0 keeps the backward sample from crossing the centre line to the other side.
        side(y, Math.max(0, aw - e), a); side(y, aw + e, c); side(y - e, aw, d); side(y + e, aw, f);
        float tx = c[0] - a[0], tz = c[1] - a[1], tl = (float) Math.sqrt(tx * tx + tz * tz);
        if (tl < 1e-7f) { n[0] = 0; n[1] = 0; n[2] = -1; return; }
        tx /= tl; tz /= tl; float nx = tz, nz = -tx;
        float dxdy = (f[0] - d[0]) / (2 * e), dzdy = (f[1] - d[1]) / (2 * e); float ny = -(nx * dxdy + nz * dzdy);
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz); n[0] = (w < 0 ? -nx : nx) / l; n[1] = ny / l; n[2] = nz / l;
    }

    /**
     * Chart point to 3D, optionally pushed along the surface normal by lift; lift 0 skips the
     * normal entirely.
     */
    public static void lifted(float y, float w, float lift, float[] p) {
        float[] s = new float[2], n = new float[3]; side(y, w, s); float x = w < 0 ? -s[0] : s[0];
        if (lift != 0) { normal(y, w, n); p[0] = CX + x + n[0] * lift; p[1] = y + n[1] * lift; p[2] = s[1] + n[2] * lift; }
        else { p[0] = CX + x; p[1] = y; p[2] = s[1]; }
    }

    /**
     * 0 at Y0, 1 at Y_UT.
     */
    public static float texU(float y) { return (y - Y0) / LEN; }
    /**
     * Fraction of the row's arc length, e.g. w = len(y) / 2 gives .5.
     */
    public static float texV(float y, float w) { return Math.abs(w) / len(y); }

    /**
     * 0 on the top arc, 1 on the straight mouth gap, 2 on the bottom arc.
     */
    public static int kind(float y, float w) { float aw = Math.abs(w); return aw <= arcU(y) ? 0 : (aw < gapEnd(y) ? 1 : 2); }

    /**
     * t is the axial pixel distance and h the perpendicular one; y comes from yOfT clamped to the
     * chart, and w from searching photo heights in the two neighbouring rows. Results always have
     * w ≥ 0.
     */
    public static void fromPhoto(float px, float py, float[] o) {
        chart(); float t = (px - OX) * DX + (py - OY) * DY; float h = photoH(px, py);
        float y = Math.max(CH_Y0, Math.min(CH_Y1, yOfT(t))); int i = row(y); float f = rowF(y, i);
        o[0] = y; o[1] = lerp(rowW(i, h), rowW(i + 1, h), f);
    }

    /**
     * Assumes heights fall from sample 0 to cKmin; returns 0 above the first sample and the arc at
     * cKmin at or below the minimum, otherwise interpolates between the bracketing samples.
     */
    static float rowW(int i, float h) {
        int b = i * CH_S, km = cKmin[i]; if (h >= cH[b]) return 0; if (h <= cH[b + km]) return cW[b + km];
        int lo = 0, hi = km; while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (cH[b + mid] >= h) lo = mid; else hi = mid; }
        float h0 = cH[b + lo], h1 = cH[b + hi], f = h0 > h1 ? (h0 - h) / (h0 - h1) : 0;
        return lerp(cW[b + lo], cW[b + hi], f);
    }

    /**
     * Note the argument order of toPhoto (y, z, x); x is the positive offset, so both signs of w
     * project to the same pixel.
     */
    public static void photoOf(float y, float w, float[] q) {
        float[] s = new float[2]; side(y, w, s); toPhoto(y, s[1], s[0], q);
    }

    /**
     * Interpolates the smoothed head table; past its last y the head keeps the same distance from
     * arcU as at that last sample, and before its first y the head has no width.
     */
    public static float headW(float y) {
        edge(); int n = edgeY.length; if (y >= edgeY[n - 1]) { float gap = arcU(edgeY[n - 1]) - edgeW[n - 1]; return Math.max(0, arcU(y) - gap); }
        if (y <= edgeY[0]) return 0;
        // The table is almost uniformly spaced, so the index is guessed from the step and then
        // corrected by the two loops.
        int i = Math.min(n - 2, (int) ((y - edgeY[0]) / (edgeY[1] - edgeY[0])));
        while (i > 0 && y < edgeY[i]) i--; while (i < n - 2 && y > edgeY[i + 1]) i++;
        return lerp(edgeW[i], edgeW[i + 1], clamp01((y - edgeY[i]) / (edgeY[i + 1] - edgeY[i])));
    }

    // head outline in chart space, resampled on a regular y grid and smoothed
    static synchronized void edge() {
        // HEAD_EDGE runs from small px to large px; with DX negative, larger px means smaller t
        // and smaller y, so reading the points in reverse gives ascending y.
        if (edgeY != null) return; List<float[]> pts = resample(HEAD_EDGE.p, false, 3); int n = pts.size();
        float[] ys = new float[n], ws = new float[n]; float[] c = new float[2];
        for (int k = 0; k < n; k++) { float[] q = pts.get(n - 1 - k); fromPhoto(q[0], q[1], c); ys[k] = c[0]; ws[k] = c[1]; }
        // Forces strictly increasing y so the interpolation below never divides by zero.
        for (int k = 1; k < n; k++) ys[k] = Math.max(ys[k], ys[k - 1] + .0001f);
        // Resampled every .05 in y; a Gaussian with sigma .32 over ±24 samples (±1.2 in y) smooths
        // the widths.
        float step = .05f, sigma = .32f; int m = (int) Math.ceil((ys[n - 1] - ys[0]) / step) + 1;
        float[] gy = new float[m], gw = new float[m], sw = new float[m]; int j = 0;
        for (int k = 0; k < m; k++) { float y = Math.min(ys[n - 1], ys[0] + k * step); while (j < n - 2 && y > ys[j + 1]) j++; gy[k] = y; gw[k] = lerp(ws[j], ws[j + 1], clamp01((y - ys[j]) / (ys[j + 1] - ys[j]))); }
        // Smoothed width is capped at .25 above the raw width so smoothing cannot bulge the head
        // far past the traced edge.
        for (int k = 0; k < m; k++) { float acc = 0, wt = 0; for (int j1 = Math.max(0, k - 24); j1 <= Math.min(m - 1, k + 24); j1++) { float d = (gy[j1] - gy[k]) / sigma, g = (float) Math.exp(-.5f * d * d); acc += g * gw[j1]; wt += g; } sw[k] = Math.min(gw[k] + .25f, acc / wt); }
        // Forces a zero-width start, so head() begins at a point.
        sw[0] = 0; edgeW = sw; edgeY = gy;
    }

    /**
     * NaN marks the lazily computed start of the head.
     */
    static float headY0 = Float.NaN;
    /**
     * Slightly behind the upper tip: 16.2 − .06 = 16.14.
     */
    public static final float HEAD_Y1 = Y_UT - .06f;
    static CannonShapes43.Mesh built;
    /**
     * Wall bits 1 | 2 | 4: both side walls and end caps.
     */
    static final int WALLS = 7;
    /**
     * Bits 2 | 4: only the b-side wall; closed plates never draw end caps.
     */
    static final int WALL_B = 6;

    /**
     * Takes the first table y whose width exceeds .02 and steps back one sample, so the head
     * starts where its width is still near zero.
     */
    public static float headY0() {
        if (Float.isNaN(headY0)) { edge(); float y0 = edgeY[0];
            for (int k = 0; k < edgeY.length; k++) if (edgeW[k] > .02f) { y0 = k == 0 ? edgeY[0] : edgeY[k - 1]; break; }
            headY0 = y0; }
        return headY0;
    }
    /**
     * Used to lift grooves onto the head plate where they cross it.
     */
    public static boolean onHead(float y, float w) { return y >= headY0() && y <= HEAD_Y1 && Math.abs(w) < headW(y); }

    // points every `step` along the polyline; third value 1 marks a vertex
    static List<float[]> resample(float[] p, boolean closed, float step) {
        // Each segment is split into ceil(length / step) parts, e.g. 10 px at step 3 gives 4
        // points 2.5 px apart; open lines append their last vertex, closed loops do not repeat the
        // first.
        List<float[]> out = new ArrayList<>(); int n = p.length / 2;
        for (int k = 0, m = closed ? n : n - 1; k < m; k++) {
            float ax = p[2 * k], ay = p[2 * k + 1], bx = p[2 * ((k + 1) % n)], by = p[2 * ((k + 1) % n) + 1];
            int s = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, by - ay) / step));
            for (int j = 0; j < s; j++) { float t = j / (float) s; out.add(new float[]{lerp(ax, bx, t), lerp(ay, by, t), j == 0 ? 1 : 0}); }
        }
        if (!closed) { out.add(new float[]{p[2 * n - 2], p[2 * n - 1], 1}); }
        return out;
    }

    /**
     * Builds the shared mesh once, then copies every array so mirroring a left claw leaves the
     * cached right-hand mesh untouched.
     */
    public static synchronized CannonShapes43.Mesh claw(boolean left) {
        if (built == null) built = build();
        CannonShapes43.Mesh s = built; CannonShapes43.Mesh m = new CannonShapes43.Mesh(left ? "claw_l" : "claw_r");
        m.nv = s.nv; m.x = s.x.clone(); m.y = s.y.clone(); m.z = s.z.clone();
        m.nx = s.nx.clone(); m.ny = s.ny.clone(); m.nz = s.nz.clone(); m.u = s.u.clone(); m.v = s.v.clone();
        m.d = s.d.clone(); m.ax = s.ax.clone(); m.ay = s.ay.clone(); m.az = s.az.clone();
        m.nc = s.nc; m.q = s.q.clone(); m.part = s.part.clone(); m.seg = s.seg.clone(); m.dMax = s.dMax;
        if (left) CannonShapes43.mirror(m); return m;
    }

    /**
     * The chart must exist before any part is emitted; parts are added to the builder in this
     * order.
     */
    static CannonShapes43.Mesh build() {
        chart(); CannonShapes43.Builder b = new CannonShapes43.Builder("claw_r");
        sides(b); head(b); jaws(b); throat(b); bezel(b); orb(b); teeth(b);
        elbow(b); relief(b);
        return b.done();
    }

    /**
     * Vertex layout used throughout: 0–2 position, 3–4 uv, 5–8 common(), 9–11 normal.
     */
    static void shellOut(float y, float w, float lift, float[] o) {
        lifted(y, w, lift, o); o[3] = texU(y); o[4] = texV(y, w); common(o[0], o[1], o[2], o);
        float[] n = new float[3]; normal(y, w, n); o[9] = n[0]; o[10] = n[1]; o[11] = n[2];
    }

    /**
     * For each side: the rear shell from the head edge out to the full row, the upper jaw from the
     * head edge to the end of the top arc, and the lower jaw from the end of the gap to the full
     * row. The mouth gap past the hinge is covered by jaws() instead.
     */
    static void sides(CannonShapes43.Builder b) {
        // Side surfaces start .06 inside the head edge so they tuck under the raised head plate.
        float on = .06f;
        for (int sg = -1; sg <= 1; sg += 2) {
        final float s = sg;
        face(b, (a, t, o) -> { float y = lerp(Y_ARM, Y_HINGE, t);
            float w0 = Math.max(0, headW(y) - on); shellOut(y, s * lerp(w0, len(y), a), 0, o); },
            30, 40, R_CLAW, P_CLAW);
        // upper jaw side
        face(b, (a, t, o) -> { float y = lerp(Y_HINGE, Y_UT, t); float w0 = Math.max(0, Math.min(headW(y) - on, arcU(y) - .02f));
            shellOut(y, s * lerp(w0, arcU(y), a), 0, o); }, 5, 22, R_CLAW, P_CLAW);
        // lower jaw side
        face(b, (a, t, o) -> { float y = lerp(Y_HINGE, Y_LT, t); shellOut(y, s * lerp(gapEnd(y), len(y), a), 0, o); },
            12, 22, R_CLAW, P_CLAW);
        }
    }

    /**
     * Plate spans −headW to +headW at each y, so it straddles the centre line; both rails share
     * the same y stations.
     */
    static void head(CannonShapes43.Builder b) {
        float y0 = headY0(), y1 = HEAD_Y1; int along = 56;
        float[] ys = new float[along + 1], aw = new float[along + 1], bw = new float[along + 1];
        for (int i = 0; i <= along; i++) { float y = lerp(y0, y1, i / (float) along); ys[i] = y; bw[i] = headW(y); aw[i] = -bw[i]; }
        plate(b, ys, aw, ys, bw, false, 0, H_TOP, 16, R_CLAW, WALLS);
    }

    // raised plate between chart rails a and b; walls bit 1 = a side,
    // bit 2 = b side, bit 4 = end caps of an open plate
    static void plate(CannonShapes43.Builder b, float[] ay, float[] aw, float[] by, float[] bw, boolean closed,
            float base, float top, int across, int[] region, int walls) {
        // n segments between n + 1 stations on each rail.
        int n = ay.length - 1;
        // Offsets for each rail point away from the other rail.
        float[][] na = outward(ay, aw, by, bw, closed), nb = outward(by, bw, ay, aw, closed);
        // An end where both rails meet within .001 is a point, which gets no cap and uses the end
        // direction instead of a mitre.
        boolean pointed0 = !closed && Math.hypot(ay[0] - by[0], aw[0] - bw[0]) < .001;
        boolean pointed1 = !closed && Math.hypot(ay[n] - by[n], aw[n] - bw[n]) < .001;
        if (!closed) {
            // e0 and e1 point from the neighbouring station's midpoint out past each end of an
            // open plate.
            float[] e0 = unit(.5f * (ay[0] + by[0]) - .5f * (ay[1] + by[1]), .5f * (aw[0] + bw[0]) - .5f * (aw[1] + bw[1]));
            float[] e1 = unit(.5f * (ay[n] + by[n]) - .5f * (ay[n - 1] + by[n - 1]), .5f * (aw[n] + bw[n]) - .5f * (aw[n - 1] + bw[n - 1]));
            if (pointed0) { na[0] = e0.clone(); nb[0] = e0.clone(); } else { mitre(na[0], e0); mitre(nb[0], e0); }
            if (pointed1) { na[n] = e1.clone(); nb[n] = e1.clone(); } else { mitre(na[n], e1); mitre(nb[n], e1); }
        }
        // a runs along the rails (scaled by n to a segment and fraction), s runs across from rail
        // a to rail b; the surface sits at lift top.
        face(b, (a, s, o) -> { float fi = a * n; int i = Math.min(n - 1, (int) fi); float f = fi - i;
            float yA = lerp(ay[i], ay[i + 1], f), wA = lerp(aw[i], aw[i + 1], f);
            float yB = lerp(by[i], by[i + 1], f), wB = lerp(bw[i], bw[i + 1], f);
            shellOut(lerp(yA, yB, s), lerp(wA, wB, s), top, o); }, n, across, region, P_CLAW);
        // Walls go from the top edge down to base; bit 4 adds end caps only for open, non-pointed
        // ends.
        if ((walls & 1) != 0) wall(b, ay, aw, na, by, bw, n, base, top);
        if ((walls & 2) != 0) wall(b, by, bw, nb, ay, aw, n, base, top);
        if ((walls & 4) == 0) return;
        if (!closed && !pointed0) endWall(b, ay[0], aw[0], by[0], bw[0], na[0], nb[0], base, top);
        if (!closed && !pointed1) endWall(b, ay[n], aw[n], by[n], bw[n], na[n], nb[n], base, top);
    }

    // per-vertex outward offset of rail p away from rail q, mitred at inner vertices
    static float[][] outward(float[] py, float[] pw, float[] qy, float[] qw, boolean closed) {
        // First pass: perpendicular to the rail tangent, flipped to point away from q; where the
        // rails coincide the middle station's separation picks the direction.
        int n = py.length - 1; float[][] o = new float[n + 1][2];
        for (int i = 0; i <= n; i++) {
            int i0 = i > 0 ? i - 1 : (closed ? n - 1 : 0), i1 = i < n ? i + 1 : (closed ? 1 : n);
            float ty = py[i1] - py[i0], tw = pw[i1] - pw[i0];
            float[] u = unit(-tw, ty);
            float dy = py[i] - qy[i], dw = pw[i] - qw[i];
            if (Math.abs(dy) + Math.abs(dw) < 1e-4f) { int m = n / 2; dy = py[m] - qy[m]; dw = pw[m] - qw[m]; }
            if (u[0] * dy + u[1] * dw < 0) { u[0] = -u[0]; u[1] = -u[1]; }
            o[i] = u;
        }
        // Second pass mitres inner vertices: the bisector of the neighbouring segment normals
        // divided by the cosine, with the cosine floored at .5 so an offset is never longer than
        // 2. A right-angle corner gives cosine .707 and length 1.414.
        for (int i = 0; i <= n; i++) {
            boolean inner = closed || (i > 0 && i < n);
            if (!inner) continue;
            int i0 = i > 0 ? i - 1 : n - 1, i1 = i < n ? i + 1 : 1;
            float[] s0 = unit(-(pw[i] - pw[i0]), py[i] - py[i0]), s1 = unit(-(pw[i1] - pw[i]), py[i1] - py[i]);
            if (s0[0] * o[i][0] + s0[1] * o[i][1] < 0) { s0[0] = -s0[0]; s0[1] = -s0[1]; }
            if (s1[0] * o[i][0] + s1[1] * o[i][1] < 0) { s1[0] = -s1[0]; s1[1] = -s1[1]; }
            float[] m = unit(s0[0] + s1[0], s0[1] + s1[1]);
            float c = Math.max(.5f, m[0] * s0[0] + m[1] * s0[1]);
            o[i][0] = m[0] / c; o[i][1] = m[1] / c;
        }
        return o;
    }

    /**
     * Same capped mitre, blending a rail offset with the end direction e.
     */
    static void mitre(float[] d, float[] e) {
        float[] m = unit(d[0] + e[0], d[1] + e[1]), du = unit(d[0], d[1]);
        float c = Math.max(.5f, m[0] * du[0] + m[1] * du[1]);
        d[0] = m[0] / c; d[1] = m[1] / c;
    }

    /**
     * Returns a zero vector for near-zero length so callers get no NaNs.
     */
    static float[] unit(float a, float b) {
        float l = (float) Math.sqrt(a * a + b * b);
        return l < 1e-9f ? new float[]{0, 0} : new float[]{a / l, b / l};
    }

    /**
     * Strip from the plate's top edge down to a foot CHAMFER further out at lift base; uvs are
     * read .035 inside the edge so the wall shows the texture just inside the plate top.
     */
    static void wall(CannonShapes43.Builder b, float[] py, float[] pw, float[][] nrm, float[] qy, float[] qw, int n,
            float base, float top) {
        float in = .035f;
        face(b, (a, c, o) -> { float fi = a * n; int i = Math.min(n - 1, (int) fi); float f = fi - i;
            float y = lerp(py[i], py[i + 1], f), w = lerp(pw[i], pw[i + 1], f);
            float ny = lerp(nrm[i][0], nrm[i + 1][0], f), nw = lerp(nrm[i][1], nrm[i + 1][1], f);
            float[] t = new float[3], g = new float[3];
            lifted(y, w, top, t); lifted(y + ny * CHAMFER, w + nw * CHAMFER, base, g);
            for (int k = 0; k < 3; k++) o[k] = lerp(t[k], g[k], c);
            float nl = (float) Math.sqrt(ny * ny + nw * nw) + 1e-9f;
            float ty = y - ny / nl * in, tw = w - nw / nl * in;
            o[3] = texU(ty); o[4] = texV(ty, tw); common(o[0], o[1], o[2], o);
            hint(y, w, t, g, top - base, o); }, n, 1, R_CLAW, P_CLAW);
    }

    /**
     * Cap across one end, about one segment per .15 of its length, built like wall().
     */
    static void endWall(CannonShapes43.Builder b, float yA, float wA, float yB, float wB, float[] nA, float[] nB,
            float base, float top) {
        float in = .035f;
        face(b, (s, c, o) -> { float y = lerp(yA, yB, s), w = lerp(wA, wB, s);
            float ny = lerp(nA[0], nB[0], s), nw = lerp(nA[1], nB[1], s);
            float[] t = new float[3], g = new float[3];
            lifted(y, w, top, t); lifted(y + ny * CHAMFER, w + nw * CHAMFER, base, g);
            for (int k = 0; k < 3; k++) o[k] = lerp(t[k], g[k], c);
            float nl = (float) Math.sqrt(ny * ny + nw * nw) + 1e-9f;
            float ty = y - ny / nl * in, tw = w - nw / nl * in;
            o[3] = texU(ty); o[4] = texV(ty, tw); common(o[0], o[1], o[2], o);
            hint(y, w, t, g, top - base, o); },
            Math.max(1, (int) Math.ceil(Math.hypot(yB - yA, wB - wA) / .15)), 1, R_CLAW, P_CLAW);
    }

    // wall normal hint: outward step plus the surface normal
    static void hint(float y, float w, float[] t, float[] g, float hgt, float[] o) {
        // Slots 9–11 are left unnormalised: the top-to-foot step plus the surface normal weighted
        // by hgt + .3, e.g. .42 for a .12 high plate.
        float[] n = new float[3]; normal(y, w, n);
        for (int k = 0; k < 3; k++) o[9 + k] = g[k] - t[k] + n[k] * (hgt + .3f);
    }

    /**
     * Layers per side: gold plate to .14, chips from .14 to .19 on it, window frame, window bar,
     * top plate and vent from the head height, jaw gold strip, cuts and grooves; then the centre
     * crest once.
     */
    static void relief(CannonShapes43.Builder b) {
        for (int sg = -1; sg <= 1; sg += 2) {
            polygonPlate(b, GOLD_P.p, sg, 0, .14f, 3, 7);
            for (Shape c : CHIP) polygonPlate(b, c.p, sg, .14f, .19f, 1, 6);
            // Rails sit on the window outline and WINDOW_FRAME px outside it; WALL_B walls only
            // the outer rail.
            loopPlate(b, WINDOW.p, WINDOW_FRAME, sg, 0, WINDOW_TOP, 6, WALL_B);
            stripPlate(b, WINDOW_BAR.p, WINDOW_BAR_R, sg, 0, .15f, 6);
            polygonPlate(b, TOP_PLATE.p, sg, H_TOP, 0.19999999f, 2, 6);
            polygonPlate(b, VENT.p, sg, H_TOP, 0.21000001f, 2, 6);
            stripPlate(b, JAW_GOLD.p, JAW_GOLD_R, sg, 0, .07f, 7);
            for (Cut c : cuts()) cutPatch(b, c, sg);
            for (float[][] g : grooveLines()) groove(b, g, sg);
        }
        // centre crest groove
        int n = 40; float[][] crest = new float[n + 1][];
        for (int i = 0; i <= n; i++) crest[i] = new float[]{lerp(CREST_Y0, CREST_Y1, i / (float) n), 0};
        groove(b, crest, 0);
    }

    /**
     * 2 · 15 + 9 = 39 arcs in all.
     */
    public static final int ARC_SIDE = 15, ARC_MID = 9, ARC_N = 2 * ARC_SIDE + ARC_MID;
    public static final int ARC_PTS = 12; // points per arc

    /**
     * Octagon corners, scaled by TOOTH_HX and TOOTH_HY in tooth().
     */
    static final float[][] OCT = {
        {1, .68f}, {.68f, 1}, {-.68f, 1}, {-1, .68f},
        {-1, -.68f}, {-.68f, -1}, {.68f, -1}, {1, -.68f}};

    // hexagon radius at angle lam (unit apothem)
    static float hexR(double lam) {
        // Regular hexagon radius as a function of angle: 1 at multiples of 60 degrees and cos 30°
        // ≈ .866 halfway between.
        double k = Math.PI / 3, t = lam - k * Math.floor(lam / k) - k / 2;
        return (float) (Math.cos(k / 2) / Math.cos(t));
    }

    /**
     * Point-in-section test at y with dx measured from CX: superellipse tests above zTop and below
     * zBot, width test in between.
     */
    static boolean inside(float y, float dx, float z) {
        float zt = zTop(y), zb = zBot(y);
        if (z < zt) {
            float a = aTop(y), h = hTop(y), n = expo(y, true);
            return Math.pow(dx / a, n) + Math.pow((zt - z) / h, n) <= 1;
        }
        if (z > zb) {
            float a = aBot(y), h = hBot(y), n = expo(y, false);
            return Math.pow(dx / a, n) + Math.pow((z - zb) / h, n) <= 1;
        }
        return dx <= Math.max(aTop(y), aBot(y));
    }

    // radius of the cross-section at y along direction lam around the orb axis
    static float sectionR(float y, double lam) {
        // 28 bisection steps on [0, 4] from the orb axis along lam, narrowing to 4 / 2^28 ≈
        // 1.5e-8.
        float c = (float) Math.cos(lam), s = (float) Math.sin(lam);
        float lo = 0, hi = 4;
        for (int k = 0; k < 28; k++) {
            float m = .5f * (lo + hi);
            if (inside(y, Math.abs(m * c), ORB_Z + m * s)) lo = m; else hi = m;
        }
        return lo;
    }

    /**
     * Ring at y = 12.304 bridges the hexagonal bezel outline (pulled in .01) to the shell's
     * cross-section (pulled in .005); the back disc closes the bore at y = 12.25, shrinking to the
     * centre at t = 1.
     */
    static void throat(CannonShapes43.Builder b) {
        float y = 12.304f;
        // ring from the bezel out to the shell section
        face(b, (a, t, o) -> { double lam = a * 2 * Math.PI; float c = (float)Math.cos(lam), s = (float)Math.sin(lam);
            float r0 = BEZ_RO * hexR(lam) - .01f, r1 = sectionR(y, lam) - .005f;
            float r = lerp(r0, r1, t);
            o[0] = CX + r * c; o[1] = y; o[2] = ORB_Z + r * s; o[3] = a; o[4] = t;
            common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 1; o[11] = 0;
        }, 48, 3, R_THROAT_RING, P_CLAW_THROAT);
        // back disc inside the bezel
        face(b, (a, t, o) -> { double lam = a * 2 * Math.PI; float r = BEZ_RI * hexR(lam) * (1 - t);
            o[0] = CX + r * (float)Math.cos(lam); o[1] = 12.25f; o[2] = ORB_Z + r * (float)Math.sin(lam);
            o[3] = a; o[4] = t; common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 1; o[11] = 0;
        }, 36, 2, R_THROAT_BACK, P_CLAW_THROAT);
    }

    // bezel profile {radius, y}: outer wall, chamfer, front, chamfer, inner wall
    static final float[][] BEZ_PROFILE = {
        {1.36f, 12.3f}, {1.36f, 12.780001f},
        {1.29f, 12.85f}, {1.07f, 12.85f},
        {1.0f, 12.780001f}, {1.0f, 12.25f}};

    /**
     * Sweeps each of the five profile segments around the hexagon; v = (seg + t) / 5 stacks them
     * in the frame region. Normals point out on segments 0–1, forward on segment 2, inward on 3–4,
     * with segments 1–3 also leaning forward.
     */
    static void bezel(CannonShapes43.Builder b) {
        for (int seg = 0; seg < BEZ_PROFILE.length - 1; seg++) {
            float[] p0 = BEZ_PROFILE[seg], p1 = BEZ_PROFILE[seg + 1];
            final int sgi = seg; final float[] pa = p0, pb = p1;
            face(b, (a, t, o) -> { double lam = a * 2 * Math.PI; float c = (float)Math.cos(lam), s = (float)Math.sin(lam);
                float hx = hexR(lam); float r = lerp(pa[0], pb[0], t) * hx, y = lerp(pa[1], pb[1], t);
                o[0] = CX + r * c; o[1] = y; o[2] = ORB_Z + r * s; o[3] = a; o[4] = (sgi + t) / 5;
                common(o[0], o[1], o[2], o); float out = sgi <= 1 ? 1 : (sgi == 2 ? 0 : -1), fw = sgi == 0 || sgi == 4 ? 0 : 1;
                o[9] = out * c; o[10] = fw; o[11] = out * s;
            }, 36, 1, R_CLAW_FRAME, P_CLAW_FRAME);
        }
    }

    /**
     * th runs from .17π to π, so the front pole (th = π) sits at ORB_Y + ORB_R and the open rear
     * edge at about ORB_Y − .72.
     */
    static void orb(CannonShapes43.Builder b) {
        // UV sphere with the rear cap left open
        face(b, (a, s, o) -> { double lam = a * 2 * Math.PI, th = (.17 + .83 * s) * Math.PI;
            float sx = (float)(Math.sin(th) * Math.cos(lam)), sz = (float)(Math.sin(th) * Math.sin(lam)), sy = (float)(-Math.cos(th));
            o[0] = CX + ORB_R * sx; o[1] = ORB_Y + ORB_R * sy; o[2] = ORB_Z + ORB_R * sz; o[3] = a; o[4] = s;
            common(o[0], o[1], o[2], o); o[9] = sx; o[10] = sy; o[11] = sz;
        }, 24, 12, R_CLAW_ORB, P_CLAW_ORB);
    }

    /**
     * Per jaw, n teeth per side spaced evenly from 12.66 to near the tip, set half a lip in from
     * the edge; upper teeth grow toward +z and lower ones toward −z, i.e. toward each other. The
     * first upper tooth sits at 12.66 + 3.28 · .5 / 12 ≈ 12.797.
     */
    static void teeth(CannonShapes43.Builder b) {
        for (int jaw = 0; jaw < 2; jaw++) {
            boolean upper = jaw == 0; int n = upper ? TEETH_U : TEETH_L;
            float yTip = upper ? Y_UT : Y_LT, dir = upper ? 1 : -1, taper = upper ? .42f : .78f;
            float ya = 12.66f, yb = yTip - (upper ? .26f : .22f);
            for (int side = -1; side <= 1; side += 2)
                for (int i = 0; i < n; i++) {
                    float y = lerp(ya, yb, (i + .5f) / n), a = upper ? aTop(y) : aBot(y);
                    // Lip is frozen at 15.7 and 15.61, the y values where jaws() ends the lips.
                    float lip = upper ? lipU(Math.min(y, 15.700001f)) : lipL(Math.min(y, 15.61f));
                    float x = CX + side * (a - .5f * lip), h = (upper ? TOOTH_HU : TOOTH_HL) * (1 - .25f * (upper ? uU(y) : uL(y)));
                    float z0 = upper ? zTop(y) : zBot(y);
                    tooth(b, x, z0, y, h, dir, taper, upper);
                }
            // row of smaller teeth across the tip
            float y = yTip - .17f, aw = upper ? aTop(y) : aBot(y), hw = aw - TOOTH_HX - .22f, hh = (upper ? TOOTH_HU : TOOTH_HL) * .72f;
            for (int i = 0; i < TEETH_TIP; i++) {
                float x = CX + lerp(-hw, hw, (i + .5f) / TEETH_TIP);
                float z0 = upper ? zTop(y) : zBot(y);
                tooth(b, x, z0, y, hh, dir, taper, upper);
            }
        }
    }

    // octagonal tapered tooth: side wall then flat cap
    static void tooth(CannonShapes43.Builder b, float x, float z0, float y, float h, float dir, float taper, boolean upper) {
        // Side wall rises from .03 inside the jaw surface to height h while shrinking by taper;
        // the cap fans in to the centre. Upper teeth use the left half of the texture, lower teeth
        // the right.
        float hx = TOOTH_HX, hy = TOOTH_HY; float[][] oc = OCT; int ns = 8; float u0 = upper ? 0 : .5f;
        face(b, (a, t, o) -> { float fk = a * ns; int k = Math.min(ns - 1, (int) fk); float f = fk - k;
            float[] c0 = oc[k], c1 = oc[(k + 1) % ns]; float sh = lerp(1, taper, t);
            float px = lerp(c0[0], c1[0], f) * hx * sh, py = lerp(c0[1], c1[1], f) * hy * sh;
            o[0] = x + px; o[1] = y + py; o[2] = z0 + dir * h * t - dir * .03f;
            o[3] = u0 + .5f * a; o[4] = .85f * t; common(o[0], o[1], o[2], o); o[9] = px; o[10] = py; o[11] = dir * .15f;
        }, ns, 1, R_CLAW_TEETH, P_CLAW_TOOTH);
        face(b, (a, t, o) -> { float fk = a * ns; int k = Math.min(ns - 1, (int) fk); float f = fk - k;
            float[] c0 = oc[k], c1 = oc[(k + 1) % ns]; float r = 1 - t;
            o[0] = x + lerp(c0[0], c1[0], f) * hx * taper * r; o[1] = y + lerp(c0[1], c1[1], f) * hy * taper * r;
            o[2] = z0 + dir * h - dir * .03f;
            o[3] = u0 + .5f * a; o[4] = .85f + .15f * t; common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = dir;
        }, ns, 1, R_CLAW_TEETH, P_CLAW_TOOTH);
    }

    /**
     * Parameterisation matches shell(): phi 0 is the top, x = r·sq·sin, z = −r·sq·cos, where sq is
     * the superellipse radius factor; at 45 degrees with exponent 4, sq = (2 · .25)^(−1/4) ≈
     * 1.189.
     */
    static void elbow(CannonShapes43.Builder b) {
        // rim from the joint collar out to the shell at Y_ARM
        face(b, (a, s, o) -> { double phi = a * 2 * Math.PI; float[] p = new float[3]; shell(phi, Y_ARM, p);
            float c = (float) Math.cos(phi), sn = (float) Math.sin(phi);
            float sq = (float) Math.pow(Math.pow(Math.abs(c), 3.0) + Math.pow(Math.abs(sn), 3.0), -1.0 / 3);
            o[0] = lerp(CX + R_JA1 * sq * sn, p[0], s); o[1] = Y_ARM; o[2] = lerp(-R_JA1 * sq * c, p[2], s);
            o[3] = a; o[4] = .88f + .12f * s; common(o[0], o[1], o[2], o); o[9] = 0; o[10] = -1; o[11] = 0;
        }, 40, 2, R_CLAW_RIM, P_CLAW_RIM);
        // ribbed joint collar
        face(b, (a, s, o) -> { double phi = a * 2 * Math.PI; float y = lerp(Y_CUT, 4.55f, s);
            // |sin| over three humps; each peak of .07 cancels the −.07 offset, so the ribs reach
            // the base radius.
            float rib = .07f * (float) Math.abs(Math.sin(s * Math.PI * JOINT_RIBS));
            float r = lerp(R_JA0, R_JA1, smooth(s)) - .07f + rib; double n = lerp(4, 3, s);
            float c = (float) Math.cos(phi), sn = (float) Math.sin(phi);
            float sq = (float) Math.pow(Math.pow(Math.abs(c), n) + Math.pow(Math.abs(sn), n), -1.0 / n);
            o[0] = CX + r * sq * sn; o[1] = y; o[2] = -r * sq * c;
            o[3] = a; o[4] = .85f * s; common(o[0], y, o[2], o); o[9] = sn; o[10] = 0; o[11] = -c;
        }, 40, 12, R_CLAW_RIM, P_CLAW_RIM);
        // rear face of the collar
        face(b, (a, s, o) -> { double phi = a * 2 * Math.PI;
            float c = (float) Math.cos(phi), sn = (float) Math.sin(phi);
            float sq = (float) Math.pow(Math.pow(Math.abs(c), 4.0) + Math.pow(Math.abs(sn), 4.0), -.25);
            float r = lerp(1.8f, R_ARM, s) * sq;
            o[0] = CX + r * sn; o[1] = Y_CUT; o[2] = -r * c;
            o[3] = a; o[4] = .88f + .12f * s; common(o[0], Y_CUT, o[2], o); o[9] = 0; o[10] = 1; o[11] = 0;
        }, 40, 2, R_CLAW_RIM, P_CLAW_RIM);
    }

    /**
     * Contiguous v bands inside R_CLAW_IN, one per interior surface, from 0 to 1.
     */
    public static final float[] IN_VAULT = {0.00f, 0.32f};
    public static final float[] IN_LIP_U = {0.32f, 0.42f};
    public static final float[] IN_NOSE_U = {0.42f, 0.50f};
    public static final float[] IN_LIP_L = {0.50f, 0.60f};
    public static final float[] IN_FLOOR = {0.60f, 0.78f};
    public static final float[] IN_WALL_L = {0.78f, 0.88f};
    public static final float[] IN_NOSE_L = {0.88f, 1.00f};

    /**
     * Maps f in 0..1 into band b.
     */
    static float band(float[] b, float f) { return lerp(b[0], b[1], clamp01(f)); }

    /**
     * Inner surfaces per side (lip strips and the trough wall), then the upper vault with its
     * front closure and the flat nose with its tip cap, then the trough floor, its front closure,
     * the lower nose and its tip cap. Lips, vault and trough stop at yv and yt where the noses
     * begin.
     */
    static void jaws(CannonShapes43.Builder b) {
        final float yv = 15.700001f, yt = 15.61f;
        for (int sg = -1; sg <= 1; sg += 2) { final float s = sg;
            // upper lip
            face(b, (a, t, o) -> { float y = lerp(Y_HINGE, Y_UT, t); float x = aTop(y) - (y < yv ? lipU(y) : 0) * a;
                o[0] = CX + s * x; o[1] = y; o[2] = zTop(y); o[3] = (y - Y_HINGE) / (Y_UT - Y_HINGE); o[4] = band(IN_LIP_U, a);
                common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = 1; }, 2, 24, R_CLAW_IN, P_CLAW_IN);
            // lower lip
            face(b, (a, t, o) -> { float y = lerp(Y_HINGE, Y_LT, t); float x = aBot(y) - lipL(y) * a;
                o[0] = CX + s * x; o[1] = y; o[2] = zBot(y); o[3] = (y - Y_HINGE) / (Y_LT - Y_HINGE); o[4] = band(IN_LIP_L, a);
                common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = -1; }, 2, 24, R_CLAW_IN, P_CLAW_IN);
            // lower trough side wall
            face(b, (a, t, o) -> { float y = lerp(Y_HINGE, Y_LT, t);
                o[0] = CX + s * (aBot(y) - lipL(y)); o[1] = y;
                o[2] = zBot(y) + trough(y) * a; o[3] = (y - Y_HINGE) / (Y_LT - Y_HINGE);
                o[4] = band(IN_WALL_L, a); common(o[0], o[1], o[2], o); o[9] = -s; o[10] = 0; o[11] = 0; }, 2, 24, R_CLAW_IN, P_CLAW_IN);
        }
        // upper vault
        face(b, (a, t, o) -> { float y = lerp(Y_HINGE, yv, t);
            double phi = Math.toRadians(-90 + 180 * a);
            // Vault is an inset of the upper superellipse: half-width shrinks by the lip, height
            // by ROOF, never below .06.
            float ai = aTop(y) - lipU(y), hi = Math.max(.06f, hTop(y) - ROOF);
            float sx = (float) Math.sin(phi), sz = (float) -Math.cos(phi), n = expo(y, true);
            float r = (float) (1 / Math.pow(Math.pow(Math.abs(sx) / ai, n) + Math.pow(Math.abs(sz) / hi, n), 1 / n));
            o[0] = CX + r * sx; o[1] = y; o[2] = zTop(y) + r * sz; o[3] = (y - Y_HINGE) / (Y_UT - Y_HINGE);
            o[4] = band(IN_VAULT, a); common(o[0], o[1], o[2], o); o[9] = -sx; o[10] = 0; o[11] = -sz; }, 14, 20, R_CLAW_IN, P_CLAW_IN);
        // front closure of the vault
        face(b, (a, t, o) -> { double phi = Math.toRadians(-90 + 180 * a); float y = yv;
            float ai = aTop(y) - lipU(y), hi = Math.max(.06f, hTop(y) - ROOF);
            float sx = (float) Math.sin(phi), sz = (float) -Math.cos(phi), n = expo(y, true);
            float r = (float) (1 / Math.pow(Math.pow(Math.abs(sx) / ai, n) + Math.pow(Math.abs(sz) / hi, n), 1 / n));
            // Closure runs from the vault arc to the flat chord at z = zTop.
            float x0 = r * sx, z0 = r * sz, x1 = lerp(-ai, ai, a);
            o[0] = CX + lerp(x0, x1, t); o[1] = y; o[2] = zTop(y) + lerp(z0, 0, t); o[3] = .98f;
            o[4] = band(IN_VAULT, a); common(o[0], o[1], o[2], o); o[9] = 0; o[10] = -1; o[11] = 0; }, 12, 2, R_CLAW_IN, P_CLAW_IN);
        // upper nose
        face(b, (a, t, o) -> { float y = lerp(yv, Y_UT, t);
            float x = lerp(-aTop(y), aTop(y), a);
            o[0] = CX + x; o[1] = y; o[2] = zTop(y); o[3] = t;
            o[4] = band(IN_NOSE_U, .5f + .5f * a); common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = 1; }, 8, 3, R_CLAW_IN, P_CLAW_IN);
        // Tip cap at Y_UT joins the top half of the shell outline (phi −90..90) to the flat nose
        // line.
        face(b, (a, t, o) -> { float y = Y_UT; float[] p = new float[3];
            shell(Math.toRadians(-90 + 180 * a), y, p);
            float x1 = lerp(-aTop(y), aTop(y), a);
            o[0] = lerp(p[0], CX + x1, t); o[1] = y;
            o[2] = lerp(p[2], zTop(y), t); o[3] = 1; o[4] = band(IN_NOSE_U, .5f * a);
            common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 1; o[11] = 0; }, 12, 2, R_CLAW_IN, P_CLAW_IN);
        // lower trough floor
        face(b, (a, t, o) -> { float y = lerp(Y_HINGE, yt, t);
            float ai = aBot(y) - lipL(y);
            o[0] = CX + lerp(-ai, ai, a); o[1] = y;
            o[2] = zBot(y) + trough(y); o[3] = (y - Y_HINGE)
                / (Y_LT - Y_HINGE); o[4] = band(IN_FLOOR, a);
            common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = -1; }, 6, 24, R_CLAW_IN, P_CLAW_IN);
        // front closure of the trough
        face(b, (a, t, o) -> {
            float y = yt, ai = aBot(y) - lipL(y);
            o[0] = CX + lerp(-ai, ai, a); o[1] = y;
            o[2] = zBot(y) + trough(y) * t; o[3] = .99f;
            o[4] = band(IN_WALL_L, t); common(o[0], o[1], o[2], o); o[9] = 0; o[10] = -1; o[11] = 0; }, 6, 1, R_CLAW_IN, P_CLAW_IN);
        // lower nose
        face(b, (a, t, o) -> { float y = lerp(yt, Y_LT, t);
            o[0] = CX + lerp(-aBot(y), aBot(y), a); o[1] = y;
            o[2] = zBot(y); o[3] = t; o[4] = band(IN_NOSE_L, .5f + .5f * a);
            common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 0; o[11] = -1; }, 8, 2, R_CLAW_IN, P_CLAW_IN);
        // phi from 269.999 to 90.001 degrees passes through 180; both ends have sz slightly
        // positive, so shell() stays on the bottom half instead of flipping at the sides.
        face(b, (a, t, o) -> { float y = Y_LT; float[] p = new float[3];
            shell(Math.toRadians(269.999 - 179.998 * a), y, p);
            float x1 = lerp(-aBot(y), aBot(y), a);
            o[0] = lerp(p[0], CX + x1, t); o[1] = y;
            o[2] = lerp(p[2], zBot(y), t); o[3] = 1; o[4] = band(IN_NOSE_L, .5f * a);
            common(o[0], o[1], o[2], o); o[9] = 0; o[10] = 1; o[11] = 0; }, 12, 2, R_CLAW_IN, P_CLAW_IN);
    }

    static float hashF(int a, int b) { return CannonShapes43.hash(a, b); }

    // tooth tip positions along the jaw lines
    static void upperTip(float y, float sg, float[] p) {
        // Same x and height formula as an upper side tooth, giving the tip of its cap before
        // taper.
        float lip = lipU(Math.min(y, 15.700001f));
        p[0] = CX + sg * (aTop(y) - .5f * lip); p[1] = y;
        p[2] = zTop(y) + TOOTH_HU * (1 - .25f * uU(y)) - .03f;
    }

    /**
     * Lower counterpart: tip of a lower side tooth.
     */
    static void lowerTip(float y, float sg, float[] p) {
        float lip = lipL(Math.min(y, 15.61f));
        p[0] = CX + sg * (aBot(y) - .5f * lip); p[1] = y;
        p[2] = zBot(y) - TOOTH_HL * (1 - .25f * uL(y)) + .03f;
    }

    // tabulated mouth outline used in place of the analytic tooth tips
    public static final class Mouth {
        /**
         * Tabulated z per y for each jaw and side (positive or negative x), a fixed side offset,
         * an orb root point with radius, tip points and a fill point.
         */
        final float[] y, upP, loP, upN, loN;
        final float side, rootY, rootZ, rootR, tipUY, tipUZ, tipLY, tipLZ, tipW, fillY, fillZ;

        public Mouth(float[] y, float[] upP, float[] loP, float[] upN, float[] loN, float side, float rootY,
                float rootZ, float rootR, float tipUY, float tipUZ, float tipLY, float tipLZ, float tipW, float fillY,
                float fillZ) {
            this.y = y; this.upP = upP; this.loP = loP; this.upN = upN; this.loN = loN; this.side = side;
            this.rootY = rootY; this.rootZ = rootZ; this.rootR = rootR; this.tipUY = tipUY; this.tipUZ = tipUZ;
            this.tipLY = tipLY; this.tipLZ = tipLZ; this.tipW = tipW; this.fillY = fillY; this.fillZ = fillZ;
        }

        void upper(float yy, float sg, float[] p) {
            // sg picks the positive- or negative-side table.
            p[0] = CX + sg * side; p[1] = yy; p[2] = table(y, sg > 0 ? upP : upN, yy);
        }

        void lower(float yy, float sg, float[] p) {
            p[0] = CX + sg * side; p[1] = yy; p[2] = table(y, sg > 0 ? loP : loN, yy);
        }

        public float fillY() { return fillY; }
        public float fillZ() { return fillZ; }
    }

    /**
     * Piecewise-linear lookup like lin(), clamped to the end values.
     */
    static float table(float[] xs, float[] ys, float x) {
        if (x <= xs[0]) return ys[0];
        int n = xs.length - 1;
        if (x >= xs[n]) return ys[n];
        int i = 0; while (xs[i + 1] < x) i++;
        return lerp(ys[i], ys[i + 1], (x - xs[i]) / (xs[i + 1] - xs[i]));
    }

    /**
     * Without a Mouth the arcs attach to the analytic tooth tips.
     */
    public static void arcs(float t, float act, float[][] p, float[] k) { arcs(t, act, p, k, null); }

    // animated arcs: ARC_SIDE per side between the jaws, ARC_MID from the
    // orb to the tips; p[s] gets ARC_PTS xyz points, k[s] the intensity
    public static void arcs(float t, float act, float[][] p, float[] k, Mouth mo) {
        // Each arc turns on once act passes th = .55 · hashF(s, 11), ramping over .18. Skipped
        // arcs keep their old points. Side arcs join an upper tip to a lower tip slightly further
        // forward, bowed inward and forward; middle arcs run from a ring around the orb axis to
        // points across a tip, bowed backward.
        float[] a = new float[3], b = new float[3], m = new float[3];
        for (int s = 0; s < ARC_N; s++) {
            float th = .55f * hashF(s, 11), on = clamp01((act - th) / .18f);
            k[s] = on <= 0 ? 0 : on * (.62f + .38f * flicker(t, s)) * Math.min(1, .35f + act);
            if (k[s] <= 0) continue;
            float bowFw, amp;
            if (s < 2 * ARC_SIDE) {
                float sg = s < ARC_SIDE ? 1 : -1; int i = s % ARC_SIDE;
                if (mo == null) {
                    float y = lerp(Y_BEZ, 15.700001f, (i + .5f) / ARC_SIDE) + .12f * (hashF(s, 3) - .5f);
                    upperTip(y, sg, a); lowerTip(Math.min(15.65f, y + .32f + .1f * hashF(s, 4)), sg, b);
                } else {
                    float y1 = mo.y[mo.y.length - 1];
                    float y = lerp(mo.y[0] + .15f, y1 - .45f, (i + .5f) / ARC_SIDE) + .12f * (hashF(s, 3) - .5f);
                    mo.upper(y, sg, a); mo.lower(Math.min(y1 - .1f, y + .32f + .1f * hashF(s, 4)), sg, b);
                }
                float bowIn = (mo == null ? 1 : .6f) * (.32f + .18f * hashF(s, 5));
                bowFw = .14f; amp = .11f; m[0] = .5f * (a[0] + b[0]) - sg * bowIn;
            } else {
                int j = s - 2 * ARC_SIDE; float f = (j + .5f) / ARC_MID;
                // Middle arcs alternate between upper and lower tips by the parity of j.
                double ang = 2 * Math.PI * (j + .3f * hashF(s, 6)) / 9.0; boolean up = (j & 1) == 0;
                if (mo == null) {
                    a[0] = CX + 0.46199998f * (float) Math.cos(ang); a[1] = 13.4988f; a[2] = ORB_Z + 0.46199998f * (float) Math.sin(ang);
                    float yt = up ? 15.880001f : 15.65f, aw = (up ? aTop(yt) : aBot(yt)) - .35f;
                    b[0] = CX + lerp(-aw, aw, f); b[1] = yt; b[2] = up ? zTop(yt) + .2f : zBot(yt) - .3f;
                } else {
                    a[0] = CX + .55f * mo.rootR * (float) Math.cos(ang); a[1] = mo.rootY; a[2] = mo.rootZ + .55f * mo.rootR * (float) Math.sin(ang);
                    b[0] = CX + lerp(-mo.tipW, mo.tipW, f); b[1] = up ? mo.tipUY : mo.tipLY; b[2] = up ? mo.tipUZ : mo.tipLZ;
                }
                float bowIn = 0;
                bowFw = -.4f; amp = .16f; m[0] = .5f * (a[0] + b[0]);
            }
            // Control point 2m − (a + b) / 2 makes the quadratic Bézier pass exactly through m at
            // u = .5.
            m[1] = .5f * (a[1] + b[1]) + bowFw; m[2] = .5f * (a[2] + b[2]);
            // frame across the chord for the wiggle
            float cx = b[0] - a[0], cy = b[1] - a[1], cz = b[2] - a[2];
            float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-6f; cx /= cl; cy /= cl; cz /= cl;
            // e1 is the x axis with its chord component removed; e2 is the chord crossed with e1.
            // The 1e-6 terms avoid division by zero for a very short chord or one along x.
            float e1x = 1 - cx * cx, e1y = -cx * cy, e1z = -cx * cz;
            float l1 = (float) Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z) + 1e-6f; e1x /= l1; e1y /= l1; e1z /= l1;
            float e2x = cy * e1z - cz * e1y, e2y = cz * e1x - cx * e1z, e2z = cx * e1y - cy * e1x;
            float ph = 6.2832f * hashF(s, 7), ph2 = 6.2832f * hashF(s, 8);
            float f1 = 2.2f + 1.6f * hashF(s, 9), f2 = 3.6f + 2f * hashF(s, 10);
            // p[s] needs 3 · ARC_PTS = 36 floats; k needs ARC_N entries.
            float[] q = p[s];
            for (int n = 0; n < ARC_PTS; n++) {
                float u = n / (float) (ARC_PTS - 1);
                float w0 = (1 - u) * (1 - u), w1 = 2 * u * (1 - u), w2 = u * u;
                float bx = w0 * a[0] + w1 * (2 * m[0] - .5f * (a[0] + b[0])) + w2 * b[0];
                float by = w0 * a[1] + w1 * (2 * m[1] - .5f * (a[1] + b[1])) + w2 * b[1];
                float bz = w0 * a[2] + w1 * (2 * m[2] - .5f * (a[2] + b[2])) + w2 * b[2];
                // sin(πu) is 0 at both ends, so the wiggle never moves the endpoints.
                float env = (float) Math.sin(Math.PI * u);
                float s1 = amp * env * (float) Math.sin(6.2832f * (f1 * t + 1.7f * u) + ph);
                float s2 = .7f * amp * env * (float) Math.sin(6.2832f * (f2 * t - 2.3f * u) + ph2);
                q[3 * n] = bx + s1 * e1x + s2 * e2x;
                q[3 * n + 1] = by + s1 * e1y + s2 * e2y;
                q[3 * n + 2] = bz + s1 * e1z + s2 * e2z;
            }
        }
    }

    /**
     * Value noise at 9 lattice steps per time unit, smoothstepped between hashed values, plus a 25
     * % fast sine, clamped to 0..1; each arc index gets its own offset and hash stream.
     */
    public static float flicker(float t, int s) {
        float x = t * 9 + 13.7f * s; int i = (int) Math.floor(x); float f = x - i;
        float g = f * f * (3 - 2 * f);
        float n = lerp(hashF(i, s + 101), hashF(i + 1, s + 101), g);
        return clamp01(.75f * n + .25f * (.5f + .5f * (float) Math.sin(t * 47 + s)));
    }

    /**
     * Travelling wave along u, ranging .44 to 1.
     */
    public static float bead(float t, int s, float u) {
        return .72f + .28f * (float) Math.sin(6.2832f * (2.5f * u - 3.2f * t) + 2.1f * s);
    }

    /**
     * Resampled photo points mapped to chart (y, w); the vertex flag is dropped.
     */
    static float[][] photoChart(float[] p, boolean closed, float step) {
        List<float[]> pts = resample(p, closed, step); float[][] o = new float[pts.size()][];
        for (int k = 0; k < pts.size(); k++) { float[] c = new float[2]; fromPhoto(pts.get(k)[0], pts.get(k)[1], c); o[k] = c; }
        return o;
    }

    /**
     * Splits the polygon into two chains on shared x stations and maps both to chart rails, signed
     * by side. Both chains start and end at the polygon's extreme x vertices, so the rails meet
     * there and plate() treats those ends as points.
     */
    static void polygonPlate(CannonShapes43.Builder b, float[] poly, int sg,
            float base, float top, int across,
            float step) {
        float[][] ch = chains(poly, step);
        int n = ch[0].length / 2; float[] ay = new float[n], aw = new float[n],
            by = new float[n], bw = new float[n]; float[] c = new float[2];
        for (int i = 0; i < n; i++) {
            fromPhoto(ch[0][2 * i], ch[0][2 * i + 1], c);
            ay[i] = c[0];
            aw[i] = sg * c[1];
            fromPhoto(ch[1][2 * i], ch[1][2 * i + 1], c);
            by[i] = c[0];
            bw[i] = sg * c[1];
        }
        plate(b, ay, aw, by, bw, false, base, top, across, R_CLAW, WALLS);
    }

    // splits a polygon at its min/max x into two chains sampled on shared x stations
    static float[][] chains(float[] poly, float step) {
        // Finds the leftmost and rightmost vertices; c1 walks forward and c2 backward between
        // them.
        int n = poly.length / 2, lo = 0, hi = 0;
        for (int i = 1; i < n; i++) {
            if (poly[2 * i] < poly[2 * lo]) lo = i;
            if (poly[2 * i] > poly[2 * hi]) hi = i;
        }
        List<float[]> c1 = new ArrayList<float[]>(), c2 = new ArrayList<float[]>();
        for (int i = lo;; i = (i + 1) % n) { c1.add(new float[]{poly[2 * i], poly[2 * i + 1]}); if (i == hi) break; }
        for (int i = lo;; i = (i - 1 + n) % n) { c2.add(new float[]{poly[2 * i], poly[2 * i + 1]}); if (i == hi) break; }
        TreeSet<Float> xs = new TreeSet<Float>();
        for (int i = 0; i < n; i++) xs.add(poly[2 * i]);
        List<Float> st = new ArrayList<Float>(); Float prev = null;
        for (Float x : xs) {
            if (prev != null) {
                // Stations are every distinct vertex x plus subdivisions at most step apart, e.g.
                // xs 0 and 10 at step 3 give 0, 2.5, 5, 7.5, 10.
                int m = Math.max(1, (int) Math.ceil((x - prev) / step));
                for (int j = 1; j < m; j++) st.add(prev + (x - prev) * j / m);
            }
            st.add(x); prev = x;
        }
        float[] a = new float[st.size() * 2], c = new float[st.size() * 2];
        for (int k = 0; k < st.size(); k++) {
            float x = st.get(k);
            a[2 * k] = x; a[2 * k + 1] = chainY(c1, x); c[2 * k] = x; c[2 * k + 1] = chainY(c2, x);
        }
        float m1 = 0, m2 = 0;
        for (int k = 0; k < st.size(); k++) { m1 += a[2 * k + 1]; m2 += c[2 * k + 1]; }
        // The chain with the smaller summed y comes first.
        return m1 <= m2 ? new float[][]{a, c} : new float[][]{c, a};
    }

    /**
     * Returns y on the first non-vertical segment spanning x within 1e-4, else an exact vertex
     * match, else the last point.
     */
    static float chainY(List<float[]> c, float x) {
        for (int i = 0; i + 1 < c.size(); i++) {
            float x0 = c.get(i)[0], x1 = c.get(i + 1)[0];
            if (Math.abs(x1 - x0) < 1e-5f) continue;
            if (x >= Math.min(x0, x1) - 1e-4f && x <= Math.max(x0, x1) + 1e-4f)
                return lerp(c.get(i)[1], c.get(i + 1)[1], clamp01((x - x0) / (x1 - x0)));
        }
        for (int i = 0; i + 1 < c.size(); i++) if (Math.abs(c.get(i)[0] - x) < 1e-4f) return c.get(i)[1];
        return c.get(c.size() - 1)[1];
    }

    /**
     * Rails at ±r around the line, one cell across.
     */
    static void stripPlate(CannonShapes43.Builder b,
            float[] line, float r, int sg,
            float base, float top, float step) {
        float[][] rails = offsetRails(line, false, r, -r, step);
        int n = rails[0].length / 2;
        float[] ay = new float[n], aw = new float[n], by = new float[n], bw = new float[n];
        float[] c = new float[2];
        for (int i = 0; i < n; i++) {
            fromPhoto(rails[0][2 * i], rails[0][2 * i + 1], c); ay[i] = c[0]; aw[i] = sg * c[1];
            fromPhoto(rails[1][2 * i], rails[1][2 * i + 1], c); by[i] = c[0]; bw[i] = sg * c[1];
        }
        plate(b, ay, aw, by, bw, false, base, top, 1, R_CLAW, WALLS);
    }

    /**
     * Station n repeats station 0 so the closed strip meets itself.
     */
    static void loopPlate(CannonShapes43.Builder b,
            float[] poly, float wd, int sg, float base,
            float top, float step, int walls) {
        float[][] rails = offsetRails(poly, true, 0, wd, step);
        int n = rails[0].length / 2;
        float[] ay = new float[n + 1], aw = new float[n + 1], by = new float[n + 1], bw = new float[n + 1];
        float[] c = new float[2];
        for (int i = 0; i <= n; i++) {
            int k = i % n;
            fromPhoto(rails[0][2 * k], rails[0][2 * k + 1], c); ay[i] = c[0]; aw[i] = sg * c[1];
            fromPhoto(rails[1][2 * k], rails[1][2 * k + 1], c); by[i] = c[0]; bw[i] = sg * c[1];
        }
        plate(b, ay, aw, by, bw, true, base, top, 1, R_CLAW, walls);
    }

    /**
     * Shoelace area sets sgn so the offsets point outward for either winding: for
     * (0,0),(1,0),(1,1),(0,1) the area sum is 2, the left normal of the first edge is (0, 1),
     * pointing inside, and sgn = −1 turns it outward. Open lines keep sgn = 1.
     */
    static float[][] offsetRails(float[] p, boolean closed, float d0, float d1,
            float step) {
        List<float[]> pts = resample(p, closed, step);
        int n = pts.size(); float area = 0;
        if (closed) {
            for (int i = 0; i < n; i++) {
                float[] a = pts.get(i), c = pts.get((i + 1) % n);
                area += a[0] * c[1] - c[0] * a[1];
            }
        }
        float sgn = closed ? (area > 0 ? -1 : 1) : 1;
        float[] r0 = new float[2 * n], r1 = new float[2 * n];
        for (int i = 0; i < n; i++) {
            int i0 = i > 0 ? i - 1 : (closed ? n - 1 : 0),
                i1 = i < n - 1 ? i + 1 : (closed ? 0 : n - 1);
            float[] a = pts.get(i0), c = pts.get(i), e = pts.get(i1);
            float[] s0 = unit(-(c[1] - a[1]), c[0] - a[0]),
                    s1 = unit(-(e[1] - c[1]), e[0] - c[0]);
            // At the open ends only one segment exists, so both normals come from it.
            if (i == i0) s0 = s1; if (i == i1) s1 = s0;
            float[] m = unit(s0[0] + s1[0], s0[1] + s1[1]);
            // Same capped mitre as outward(): divide by the cosine, floored at .5.
            float k = Math.max(.5f, m[0] * s0[0] + m[1] * s0[1]),
                nx = sgn * m[0] / k, ny = sgn * m[1] / k;
            r0[2 * i] = c[0] + nx * d0; r0[2 * i + 1] = c[1] + ny * d0;
            r1[2 * i] = c[0] + nx * d1; r1[2 * i + 1] = c[1] + ny * d1;
        }
        return new float[][]{r0, r1};
    }

    /**
     * Textured patch over a chart rectangle (w from w0 on one side), lifted to top, with walls
     * along the mask's zero contours down to base; a negative top makes it a recess.
     */
    public static final class Cut {
        public final String name;
        public final int[] region;
        public final float y0, y1, w0, w1, base, top;
        public final boolean recess;
        final Mask mask;
        Cut(String name, int[] region, float y0, float y1, float w0, float w1,
                float base, float top, Mask m) {
            this.name = name; this.region = region; this.y0 = y0; this.y1 = y1;
            this.w0 = w0; this.w1 = w1; this.base = base; this.top = top; this.mask = m;
            this.recess = top < 0;
        }

        /**
         * Photo-space signed distance, negative inside the cut.
         */
        public float mask(float px, float py) {
            return mask.d(px, py);
        }

        /**
         * Maps region fractions to chart coordinates.
         */
        public void chartAt(float u, float v, float[] c) {
            c[0] = lerp(y0, y1, u);
            c[1] = lerp(w0, w1, v);
        }
    }

    /**
     * Signed distance in photo pixels, negative inside.
     */
    interface Mask {
        float d(float px, float py);
    }

    /**
     * Tube of radius LIGHT_R plus LIGHT_FRAME around each nearby light, minus every light's core:
     * max(out, −in) keeps only the frame ring. FRAME_TOP adds its own tube, also minus the cores.
     * With nothing near, the result is 1e9, outside.
     */
    public static float circuitMask(float px, float py) {
        float in = 1e9f, out = 1e9f;
        for (int i = 0; i < LIGHTS.length; i++)
            if (LIGHTS[i].near(px, py, LIGHT_R[i] + LIGHT_FRAME + 6)) {
                float d = LIGHTS[i].d(px, py);
                in = Math.min(in, d - LIGHT_R[i]);
                out = Math.min(out, d - LIGHT_R[i] - LIGHT_FRAME);
            }
        float ring = Math.max(out, -in);
        if (FRAME_TOP.near(px, py, 7))
            ring = Math.min(ring, Math.max(FRAME_TOP.d(px, py) - FRAME_TOP_R, -in));
        return ring;
    }

    /**
     * max(a, −b) is BRACKET minus BRACKET_IN.
     */
    public static float bracketMask(float px, float py) {
        return Math.max(BRACKET.d(px, py), -BRACKET_IN.d(px, py));
    }

    /**
     * BRACKET_IN minus the slot.
     */
    public static float bracketInMask(float px, float py) {
        return Math.max(BRACKET_IN.d(px, py), -BRACKET_SLOT.d(px, py));
    }

    static List<Cut> cuts;

    /**
     * Built lazily once; each box is given in photo pixels and converted to chart bounds.
     */
    public static synchronized List<Cut> cuts() {
        if (cuts != null) return cuts;
        List<Cut> l = new ArrayList<Cut>();
        l.add(box("circuit", R_CUT_CIRCUIT, 0, .14f, ClawShapes43::circuitMask, 284, 522, 268, 438));
        l.add(box("bracket", R_CUT_BRACKET, 0, .20f, ClawShapes43::bracketMask, 272, 388, 240, 307));
        l.add(box("bracketIn", R_CUT_BRACKET_IN, 0, .10f, ClawShapes43::bracketInMask, 287, 369, 250, 297));
        l.add(box("window", R_CUT_WINDOW, .13f, -.17f, (px, py) -> WINDOW.d(px, py), 408, 542, 330, 404));
        cuts = l; return l;
    }

    // chart-space bounds of the mask within the photo box, with a margin
    static Cut box(String name, int[] region, float base, float top, Mask m,
            float x0, float x1, float y0, float y1) {
        // Samples a 97 × 97 grid over the photo box, keeps points within 1 px of the mask, and
        // takes their chart bounds plus .08, with w0 floored at 0.
        float cy0 = 1e9f, cy1 = -1e9f, cw0 = 1e9f, cw1 = -1e9f; float[] c = new float[2];
        for (int j = 0; j <= 96; j++)
            for (int i = 0; i <= 96; i++) {
                float x = lerp(x0, x1, i / 96f), y = lerp(y0, y1, j / 96f);
                if (m.d(x, y) > 1) continue;
                fromPhoto(x, y, c);
                cy0 = Math.min(cy0, c[0]); cy1 = Math.max(cy1, c[0]);
                cw0 = Math.min(cw0, c[1]); cw1 = Math.max(cw1, c[1]);
            }
        float mg = .08f;
        return new Cut(name, region, cy0 - mg, cy1 + mg, Math.max(0, cw0 - mg), cw1 + mg, base, top, m);
    }

    /**
     * Chart point to photo pixel to mask value.
     */
    static float maskAt(Cut c, float y, float w) {
        float[] q = new float[2]; photoOf(y, w, q); return c.mask(q[0], q[1]);
    }

    /**
     * Patch cell count is about one per .22 chart units, at least 4 each way; walls follow every
     * contour loop of the mask.
     */
    static void cutPatch(CannonShapes43.Builder b, Cut c, int sg) {
        final float s = sg;
        int na = Math.max(4, (int) Math.ceil((c.y1 - c.y0) / .22f));
        int nb = Math.max(4, (int) Math.ceil((c.w1 - c.w0) / .22f));
        face(b, (a, t, o) -> {
            float y = lerp(c.y0, c.y1, a), w = lerp(c.w0, c.w1, t);
            shellOut(y, s * w, c.top, o); o[3] = a; o[4] = t;
        }, na, nb, c.region, P_CLAW);
        for (float[][] loop : contours(c)) loopWall(b, c, loop, sg);
    }

    // marching squares on the mask over the cut's chart rectangle
    static List<float[][]> contours(Cut c) {
        // Samples the mask on a grid about .02 apart in chart units, classifies cells by corner
        // signs, and links crossings shared between cells into loops.
        int nx = Math.max(8, (int) Math.ceil((c.y1 - c.y0) / .02f));
        int ny = Math.max(8, (int) Math.ceil((c.w1 - c.w0) / .02f));
        float[] f = new float[(nx + 1) * (ny + 1)];
        for (int j = 0; j <= ny; j++)
            for (int i = 0; i <= nx; i++)
                f[j * (nx + 1) + i] = maskAt(c, lerp(c.y0, c.y1, i / (float) nx),
                        lerp(c.w0, c.w1, j / (float) ny));
        Map<Long, float[]> pt = new HashMap<Long, float[]>();
        Map<Long, List<Long>> adj = new HashMap<Long, List<Long>>();
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++) {
                float v0 = f[j * (nx + 1) + i], v1 = f[j * (nx + 1) + i + 1];
                float v2 = f[(j + 1) * (nx + 1) + i + 1], v3 = f[(j + 1) * (nx + 1) + i];
                // Bits: v0 at (i, j), v1 at (i + 1, j), v2 at (i + 1, j + 1), v3 at (i, j + 1);
                // set means inside.
                int code = (v0 < 0 ? 1 : 0) | (v1 < 0 ? 2 : 0)
                        | (v2 < 0 ? 4 : 0) | (v3 < 0 ? 8 : 0);
                // Cells entirely inside or outside have no crossing.
                if (code == 0 || code == 15) continue;
                // crossings: 0=bottom 1=right 2=top 3=left
                long[] key = {edgeKey(i, j, 0, nx), edgeKey(i + 1, j, 1, nx),
                    edgeKey(i, j + 1, 0, nx), edgeKey(i, j, 1, nx)};
                // Crossing points are keyed by grid edge (horizontal dir 0, vertical dir 1), so
                // the neighbouring cell reuses the same key and the loops join up.
                float[][] cr = new float[4][];
                cr[0] = cross(c, i, j, i + 1, j, v0, v1, nx, ny);
                cr[1] = cross(c, i + 1, j, i + 1, j + 1, v1, v2, nx, ny);
                cr[2] = cross(c, i, j + 1, i + 1, j + 1, v3, v2, nx, ny);
                cr[3] = cross(c, i, j, i, j + 1, v0, v3, nx, ny);
                int[][] segs = SEGS[code];
                // Opposite corners inside: the cell centre average decides whether the inside
                // corners connect through the middle or are cut off separately.
                if (code == 5 || code == 10) { // ambiguous: centre sign
                    float mid = .25f * (v0 + v1 + v2 + v3);
                    boolean in = mid < 0;
                    segs = code == 5 ? (in ? new int[][]{{0, 1}, {2, 3}}
                            : new int[][]{{0, 3}, {1, 2}})
                            : (in ? new int[][]{{0, 3}, {1, 2}}
                            : new int[][]{{0, 1}, {2, 3}});
                }
                for (int[] sg : segs) {
                    long ka = key[sg[0]], kb = key[sg[1]];
                    pt.put(ka, cr[sg[0]]); pt.put(kb, cr[sg[1]]);
                    adj.computeIfAbsent(ka, k -> new ArrayList<Long>()).add(kb);
                    adj.computeIfAbsent(kb, k -> new ArrayList<Long>()).add(ka);
                }
            }
        List<float[][]> loops = new ArrayList<float[][]>();
        Set<Long> done = new HashSet<Long>();
        // Walks each unvisited component by taking an unvisited neighbour until none remains;
        // chains cut by the grid border end there.
        for (Long start : adj.keySet()) {
            if (done.contains(start)) continue;
            List<float[]> lp = new ArrayList<float[]>();
            long prev = -1, cur = start;
            for (;;) {
                done.add(cur); lp.add(pt.get(cur));
                List<Long> nb = adj.get(cur);
                long next = -1;
                for (Long k : nb) if (k != prev && !done.contains(k)) { next = k; break; }
                if (next < 0) break;
                prev = cur; cur = next;
            }
            // Loops under six points are dropped as noise.
            if (lp.size() >= 6) loops.add(simplify(lp, .07f));
        }
        return loops;
    }

    /**
     * Crossing pairs per sign code; e.g. code 1 (v0 only) joins bottom 0 with left 3.
     */
    static final int[][][] SEGS = {{}, {{0, 3}}, {{0, 1}}, {{1, 3}},
        {{1, 2}}, {{0, 1}, {2, 3}}, {{0, 2}}, {{2, 3}}, {{2, 3}}, {{0, 2}},
        {{0, 3}, {1, 2}}, {{1, 2}}, {{1, 3}}, {{0, 1}}, {{0, 3}}, {}};
    static List<float[][]> grooveLines;

    /**
     * Unique per edge because the row stride nx + 2 exceeds any i; nx = 10 and (3, 2, dir 1) give
     * (2 · 12 + 3) · 2 + 1 = 55.
     */
    static long edgeKey(int i, int j, int dir, int nx) {
        return ((long) j * (nx + 2) + i) * 2 + dir;
    }

    static float[] cross(Cut c, int i0, int j0, int i1, int j1, float a, float b,
            int nx, int ny) {
        // Linear zero crossing t = a / (a − b); equal values take the midpoint.
        float t = Math.abs(a - b) < 1e-9f ? .5f : clamp01(a / (a - b));
        float i = lerp(i0, i1, t), j = lerp(j0, j1, t);
        return new float[]{lerp(c.y0, c.y1, i / nx), lerp(c.w0, c.w1, j / ny)};
    }

    // keeps corners and points at least `step` apart
    static float[][] simplify(List<float[]> lp, float step) {
        // Keeps the first point, any point turning more than about 25 degrees (dot below .906),
        // and points once accumulated length reaches step.
        int n = lp.size(); List<float[]> out = new ArrayList<float[]>(); float acc = 0;
        for (int k = 0; k < n; k++) {
            float[] a = lp.get((k - 1 + n) % n), p = lp.get(k), e = lp.get((k + 1) % n);
            float[] d0 = unit(p[0] - a[0], p[1] - a[1]), d1 = unit(e[0] - p[0], e[1] - p[1]);
            boolean corner = d0[0] * d1[0] + d0[1] * d1[1] < .906f;
            if (k > 0) acc += (float) Math.hypot(p[0] - a[0], p[1] - a[1]);
            if (k == 0 || corner || acc >= step) { out.add(p); acc = 0; }
        }
        return out.toArray(new float[0][]);
    }

    static void loopWall(CannonShapes43.Builder b, Cut c, float[][] lp, int sg) {
        int n = lp.length;
        final float s = sg;
        float[][] out = new float[n][];
        // loop normal, flipped toward increasing mask
        for (int k = 0; k < n; k++) {
            float[] a = lp[(k - 1 + n) % n], e = lp[(k + 1) % n];
            float[] u = unit(-(e[1] - a[1]), e[0] - a[0]);
            float d = maskAt(c, lp[k][0] + u[0] * .01f, lp[k][1] + u[1] * .01f)
                    - maskAt(c, lp[k][0] - u[0] * .01f, lp[k][1] - u[1] * .01f);
            if (d < 0) { u[0] = -u[0]; u[1] = -u[1]; }
            out[k] = u;
        }
        final float in = .03f;
        face(b, (a, t, o) -> {
            // Index wraps modulo n so the wall closes its loop.
            float fi = a * n; int i = ((int) Math.floor(fi)) % n, j = (i + 1) % n;
            float f = fi - (float) Math.floor(fi);
            float y = lerp(lp[i][0], lp[j][0], f), w = lerp(lp[i][1], lp[j][1], f);
            float ny = lerp(out[i][0], out[j][0], f), nw = lerp(out[i][1], out[j][1], f);
            float[] tp = new float[3], g = new float[3];
            // A recess wall goes from base at the contour down and inward to top; a raised wall
            // goes from top at the contour down and outward to base.
            if (c.recess) {
                lifted(y, s * w, c.base, tp); lifted(y - ny * in * 2, s * (w - nw * in * 2), c.top, g);
            } else {
                lifted(y, s * w, c.top, tp); lifted(y + ny * in * 2, s * (w + nw * in * 2), c.base, g);
            }
            for (int k = 0; k < 3; k++) o[k] = lerp(tp[k], g[k], t);
            // uv is read .03 inside the contour and mapped into the cut rectangle.
            float ty = y - ny * in, tw = w - nw * in;
            o[3] = clamp01((ty - c.y0) / (c.y1 - c.y0));
            o[4] = clamp01((tw - c.w0) / (c.w1 - c.w0));
            common(o[0], o[1], o[2], o);
            hint(y, s * w, tp, g, Math.abs(c.top - c.base), o);
        }, n, 1, c.region, P_CLAW);
    }

    /**
     * Built once from GROOVES at 6 px spacing; the same arrays are returned each call.
     */
    public static synchronized List<float[][]> grooveLines() {
        if (grooveLines == null) {
            List<float[][]> l = new ArrayList<float[][]>();
            for (Shape g : GROOVES) l.add(photoChart(g.p, false, 6));
            grooveLines = l;
        }
        return grooveLines;
    }

    /**
     * Keyed by array identity, which works because grooveLines() returns the same cached arrays.
     */
    static final Map<float[][], float[]> GROOVE_BOX
            = new HashMap<float[][], float[]>();

    // {yMin, yMax, wMin, wMax} of a groove line
    static synchronized float[] grooveBox(float[][] ln) {
        // Bounding box per line, for quick rejection in inGroove.
        return GROOVE_BOX.computeIfAbsent(ln, l -> {
            float[] r = {1e9f, -1e9f, 1e9f, -1e9f};
            for (float[] p : l) {
                r[0] = Math.min(r[0], p[0]); r[1] = Math.max(r[1], p[0]);
                r[2] = Math.min(r[2], p[1]); r[3] = Math.max(r[3], p[1]);
            }
            return r;
        });
    }

    /**
     * Grooves on the head start from its raised top.
     */
    static float grooveBase(float y, float w) {
        return onHead(y, w) ? H_TOP : 0;
    }

    // V-groove along a chart-space line; sg 0 means the centre line
    static void groove(CannonShapes43.Builder b, float[][] ln, int sg) {
        // Two sloping faces, one per side of the line, each from the rim at half-width (t = 0)
        // down to the centre line at depth GROOVE_D (t = 1), forming a V. The normal hint points
        // from the offset rim toward the centre plus a little of the surface normal.
        int n = ln.length - 1;
        if (n < 1) return;
        final float s = sg == 0 ? 1 : sg;
        float[][] nrm = new float[n + 1][];
        for (int k = 0; k <= n; k++) {
            float[] a = ln[Math.max(0, k - 1)], e = ln[Math.min(n, k + 1)];
            nrm[k] = unit(-(e[1] - a[1]), e[0] - a[0]);
        }
        for (int w = 0; w < 2; w++) {
            final float side = (w == 0 ? 1 : -1);
            face(b, (a, t, o) -> {
                float fi = a * n; int i = Math.min(n - 1, (int) fi); float f = fi - i;
                float y = lerp(ln[i][0], ln[i + 1][0], f), ww = lerp(ln[i][1], ln[i + 1][1], f);
                float ny = lerp(nrm[i][0], nrm[i + 1][0], f), nw = lerp(nrm[i][1], nrm[i + 1][1], f);
                float hw = GROOVE_W * .5f * (1 - t), rim = y + side * ny * hw, n2w = ww + side * nw * hw;
                float base = grooveBase(y, ww);
                lifted(rim, s * n2w, base - GROOVE_D * t, o);
                o[3] = .5f; o[4] = t; common(o[0], o[1], o[2], o);
                float[] nn = new float[3], p0 = new float[3], p1 = new float[3];
                normal(y, s * ww, nn); lifted(y, s * ww, base, p0);
                lifted(y + side * ny * .02f, s * (ww + side * nw * .02f), base, p1);
                for (int k = 0; k < 3; k++)
                    o[9 + k] = (p0[k] - p1[k]) * 2 + nn[k] * .06f;
            }, n, 1, R_GROOVE, P_CLAW);
        }
    }

    /**
     * Chart lines have w ≥ 0, so |w| is tested. Crest: |w| < .0375 within its y range; otherwise
     * box rejection, then squared distance to each segment under .0375².
     */
    public static boolean inGroove(float y, float w) {
        float aw = Math.abs(w);
        // centre crest
        if (y >= CREST_Y0 && y <= CREST_Y1 && aw < GROOVE_W * .5f) return true;
        float hw = GROOVE_W * .5f;
        for (float[][] ln : grooveLines()) {
            float[] bb = grooveBox(ln);
            if (y < bb[0] - hw || y > bb[1] + hw || aw < bb[2] - hw || aw > bb[3] + hw) continue;
            for (int k = 0; k + 1 < ln.length; k++) {
                float ay = ln[k][0], aw2 = ln[k][1], by = ln[k + 1][0], bw2 = ln[k + 1][1];
                float ey = by - ay, ew = bw2 - aw2, l2 = ey * ey + ew * ew;
                float t = l2 > 0 ? clamp01(((y - ay) * ey + (aw - aw2) * ew) / l2) : 0;
                float dy = y - (ay + t * ey), dw = aw - (aw2 + t * ew);
                if (dy * dy + dw * dw < 0.00140625f) return true;
            }
        }
        return false;
    }
}
