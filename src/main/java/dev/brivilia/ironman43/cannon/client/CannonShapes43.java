/*
 * Builds every piece of the cannon as quad meshes and computes the per-frame poses that move the
 * fins. Profile functions (half-width, half-thickness, spine bow, shell superellipse) feed Surf
 * lambdas that Builder.face samples into grids with atlas UVs, normals and extra channels, and
 * Builder.done trims them into a Mesh. finForm, finRest and finMelt blend FinPose values and write
 * a row-major 3x4 affine plus a per-fin state array; posed and posedPoint apply that affine after
 * hingePoint folds the fin. The pose methods write into shared static scratch poses, so each
 * result must be read from its out array before the next call. The static initializer builds the
 * mouth-rim table before any gauntlet is built, and the flow arc-length table is built on first
 * use.
 */
package dev.brivilia.ironman43.cannon.client;

import java.util.Arrays;

/**
 * All 3D cannon geometry in one place: the atlas slot of every piece, the four fins (mesh, fold
 * hinges and the form / rest / melt poses), the fist flow ribbon, the gauntlet shell with its
 * barrel, core, mechanics and gold fist inlay, the first-person lighting, and the shared math
 * helpers the animation code uses.
 */
public final class CannonShapes43 {

    /** Square cannon-UV atlas size (pixels). */
    public static final int ATLAS = 1024;

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private CannonShapes43() {}

    // ==================== § atlas slots (pixels: x, y, w, h) ====================

    /** Front face of a fin. */
    public static final int[]   R_FIN_FRONT = {0,   0,   128, 768};
    /** Back face of a fin. */
    public static final int[]   R_FIN_BACK  = {128, 0,   96,  768};
    /** The side walls of a fin. */
    public static final int[]   R_FIN_SIDE  = {224, 0,   32,  768};
    /** Gauntlet outer shell and its plates. */
    public static final int[]   R_SHELL     = {256, 0,   512, 320};
    /** Gauntlet inner shell faces, seen through the mouth. */
    public static final int[]   R_SHELL_IN  = {256, 320, 512, 96};
    /** Gauntlet rolled rim lip. */
    public static final int[]   R_LIP       = {256, 416, 512, 48};
    /** Gauntlet back rim. */
    public static final int[]   R_BACK_RIM  = {256, 464, 512, 32};
    /** Core ring and core cap. */
    public static final int[]   R_CORE      = {768, 0,    128, 128};
    /** Barrel. */
    public static final int[]   R_BARREL    = {768, 128, 128, 128};
    /** Fin thruster nozzle. */
    public static final int[]   R_NOZZLE   = {896, 0,    64,  64};
    /** Gold fist inlay on the gauntlet. */
    public static final int[]   R_FIST      = {768, 256, 256, 128};
    /** Mechanical parts: discs, rings, struts, housing and boxes. */
    public static final int[]   R_MECH      = {896, 64,  64,  64};
    /** Collar tubes. */
    public static final int[]   R_COLLAR    = {960, 64,  64,  64};
    /** Fist-stream flow panel. */
    public static final int[]   R_FLOW      = {0,   768, 256, 256};

    // ==================== § piece ids ====================

    public static final byte P_FIN_FRONT = 0, P_FIN_SIDE = 1, P_FIN_BACK = 2;
    /**
     * Builder.face stamps one of these ids on every quad it emits in Mesh.part; the core ring and
     * core cap share the R_CORE slot, and every mechanical part is tagged P_BARREL.
     */
    public static final byte P_SHELL = 3, P_SHELL_IN = 4, P_LIP = 5, P_BACK_RIM = 6, P_CORE_RING = 7, P_CORE = 8;
    public static final byte P_BARREL = 9, P_NOZZLE = 10, P_FIST = 11, P_FLOW = 12;

    // ==================== § fin constants ====================

    public static final int FIN_COUNT = 4;
    /** Fins 0/1 are the big pair, fins 2/3 the small pair nested on them. */
    public static final float[][] FINS = {
        {-17f, 12f, -3.5f, 23f, 2.8f,  8f,  0.0f,  35f}, // x, y, z, height, bow, yawDeg, phase, cantDeg
        { 17f, 12f, -3.5f, 23f, 2.8f,  8f,  1.7f,  35f},
        {-25f, 15f, -6.0f, 16f, 2.2f,  6f,  3.1f,  35f},
        { 25f, 15f, -6.0f, 16f, 2.2f,  6f,  4.6f,  35f},
    };
    /**
     * Full-section sizes; finHalfW and finHalfT scale them down near the base and tip.
     */
    public static final float FIN_HW = 1.7f, FIN_HT = 0.55f;            // half-width / half-thickness
    /**
     * Spans are fractions of fin height, so for the 23-tall big fins the base chamfer covers 2.3
     * units, the tip taper 2.53 and the rounded end 0.69.
     */
    public static final float CH_S = 0.10f, TT_S = 0.11f, TE_S = 0.03f; // chamfer / taper / rounded-end spans
    /**
     * At the very tip the half-width eases to 80% of FIN_HW (1.36); the corner radius is further
     * capped by the local half-width and half-thickness.
     */
    public static final float FIN_TOPW = 0.80f, FIN_RC = 0.30f;         // tip width fraction / corner radius
    /**
     * FIN_FRAME sets how far in from the edge finLip starts its rise, and FIN_LIP is the full lip
     * height it reaches.
     */
    public static final float FIN_FRAME = 0.42f, FIN_LIP = 0.18f;       // raised front frame
    /**
     * FIN_STATIONS is split evenly over FIN_SEGS, giving 12 rows per segment; the other counts are
     * quads across the front, side and back patches.
     */
    public static final int   FIN_STATIONS = 48, FIN_ACROSS = 14, FIN_SIDE_CELLS = 6, FIN_BACK_CELLS = 6;
    public static final float V_CHEV = 0.05f, V_RIB1 = 0.17f, V_CAPS1 = 0.74f, V_GLASS1 = 0.93f;
    /**
     * Capsules sit centred at |x/w| = 0.4 with half-width 0.24, so they cover roughly 0.16 to 0.64
     * of the half-width, and bulge up to 0.14.
     */
    public static final float CAPS_A = 0.4f, CAPS_W = 0.24f, CAPS_Z = 0.14f;
    /**
     * The capsule band runs from V_RIB1 to V_CAPS1 (0.57 of the height), so each of the six
     * capsules spans 0.095 of it.
     */
    public static final int   CAPSULES = 6;
    /** Hover motion. */
    public static final float BOB_AMP = 0.55f, BOB_HZ = 0.45f;
    /**
     * The nozzle bell runs from 14% down to 3% of the fin height, widening from radius 0.24 to
     * 0.38.
     */
    public static final float NOZ_TOP = 0.14f, NOZ_MOUTH = 0.03f, NOZ_R0 = 0.24f, NOZ_R1 = 0.38f;
    /**
     * BLOCK_SCALE is the fin's full scale while parked at the end of the flow; NEST_SCALE is a
     * small fin's scale relative to its parent.
     */
    public static final float BLOCK_SCALE = 0.75f, NEST_SCALE = 0.95f;

    // ==================== § fold hinges ====================

    public static final int FIN_SEGS = 4;
    /**
     * Below 25% and above 75% of the height the fin folds, reaching 180 degrees at fold 1;
     * HINGE_GAP adds clearance in closedFront.
     */
    public static final float HINGE_LO = 0.25f, HINGE_HI = 0.75f, HINGE_DEG = 180f, HINGE_S = 0.50f, HINGE_GAP = 0.12f;

    /**
     * Fins 2 and 3 are the small pair.
     */
    public static boolean finSmall(int k) { return k >= 2; }
    /**
     * Only meaningful for small fins: 2 maps to 0 and 3 to 1.
     */
    public static int finParent(int k) { return k - 2; }
    public static float finHeight(int k) { return FINS[k][3]; }
    /**
     * +1 for fins left of centre (negative x), -1 otherwise; the opposite sign of finOut.
     */
    public static float finSide(int k) { return FINS[k][0] < 0 ? 1f : -1f; }

    // ---- fin profile: half-width / half-thickness / spine bow along the fin height ----

    public static float finHalfW(float y, float h) {
        // Example for h = 23: ch = 2.3 and tt = 2.53, so the taper starts at y = 20.47.
        float ch = CH_S * h, tt = TT_S * h;
        // The 3% floor keeps the width from reaching zero at the base (0.051 at y = 0); at y =
        // 1.15 the half-width is 1.7 × 0.515 = 0.876.
        if (y < ch) { float t = Math.max(0, y / ch); return FIN_HW * (0.03f + 0.97f * t); }
        // smooth eases from full width at the start of the taper to FIN_TOPW × FIN_HW at the tip.
        if (y > h - tt) return FIN_HW * lerp(1f, FIN_TOPW, smooth((y - (h - tt)) / tt));
        return FIN_HW;
    }

    /**
     * Thickness is thinned at the base and rounded off to zero at the tip, so the fin ends in a
     * curved edge, not a flat cut.
     */
    public static float finHalfT(float y, float h) {
        float ch = CH_S * h, te = TE_S * h;
        float t = FIN_HT;
        // Base thickness starts at 55% of FIN_HT and reaches full by the top of the chamfer span.
        if (y < ch) t *= 0.55f + 0.45f * Math.max(0, y / ch);
        // Quarter-circle falloff: for h = 23, te = 0.69, and halfway through that span e = 0.5
        // gives a factor of 0.866.
        if (y > h - te) { float e = Math.min(1f, (y - (h - te)) / te); t *= (float) Math.sqrt(Math.max(0.0, 1.0 - e * e)); }
        return t;
    }

    /** Bow displacement at height y (a circular arc through both fin ends). */
    public static float finSpine(float y, float h, float bow) {
        if (bow <= 0) return 0;
        // Radius of the circle whose sagitta over the fin length is bow; for h = 23 and bow = 2.8,
        // half = 11.5 and r ≈ 25.02.
        float half = h * 0.5f, r = (half * half + bow * bow) / (2f * bow);
        // Clamping dy to r keeps the square root's argument nonnegative.
        float dy = Math.min(Math.abs(y - half), r);
        // Zero at mid-height and equal to bow at both ends: for the example, dy = 11.5 gives 25.02
        // − 22.22 = 2.8.
        return r - (float) Math.sqrt(r * r - dy * dy);
    }

    /** Sideways part of the bow, tilted by the fin's cant. */
    public static float spineX(int k, float y) {
        float[] f = FINS[k];
        // With the 35-degree cant, sin gives 0.574 of the bow sideways, mirrored by finSide;
        // spineZ takes the 0.819 cosine part.
        return finSpine(y, f[3], f[4]) * finSide(k) * (float) Math.sin(Math.toRadians(f[7]));
    }

    public static float spineZ(int k, float y) {
        float[] f = FINS[k];
        return finSpine(y, f[3], f[4]) * (float) Math.cos(Math.toRadians(f[7]));
    }

    static float finStation(float b) {                                  // nonuniform stations along the fin
        // Stations are denser near the ends and sparser in the middle, since the slope 1 −
        // 0.55·cos(2πb) ranges from 0.45 to 1.55; it stays monotonic, which finStationInv relies
        // on, and maps 0, 0.5 and 1 to themselves.
        return b - 0.55f * (float) Math.sin(2 * Math.PI * b) / (float) (2 * Math.PI);
    }

    static float finLip(float ax, float w) {                            // raised lip on the front frame
        // With w = 1.7 the lip ramps from 0 at |x| = 1.2 to FIN_LIP at 1.34, raising the outer
        // frame of the front face.
        return FIN_LIP * smoothstep(w - FIN_FRAME - 0.08f, w - FIN_FRAME + 0.06f, ax);
    }

    static float finCaps(float a, float v) {                            // row of capsules on the front face
        // Outside the capsule band the front face gets no relief.
        if (v < V_RIB1 || v > V_CAPS1) return 0;
        // q is the distance of |a| from the capsule centre in units of its half-width; |q| ≥ 1 is
        // off the capsule.
        float q = (Math.abs(a) - CAPS_A) / CAPS_W;
        if (Math.abs(q) >= 1) return 0;
        // The band's two ends fade in over 0.012 of the height so the relief does not start as a
        // step.
        float ends = smooth((v - V_RIB1) / 0.012f) * smooth((V_CAPS1 - v) / 0.012f);
        // cell runs from 0 to 6 over the band; its fractional part places the point within one
        // capsule.
        float cell = (v - V_RIB1) / 0.57f * CAPSULES;
        float fr = cell - (float) Math.floor(cell);
        // Near a capsule boundary (within 0.12 of a cell) the height dips to 55%, separating
        // neighbouring capsules.
        float joint = 0.55f + 0.45f * smooth(Math.min(fr, 1 - fr) / 0.12f);
        // sqrt(1 − q²) gives a rounded cross-section peaking at CAPS_Z in the capsule centre.
        return CAPS_Z * (float) Math.sqrt(1.0 - q * q) * ends * joint;
    }

    /** Fin-local point → body frame. */
    public static void finToBody(int k, float lift, float x, float y, float z, float[] out) {
        float[] f = FINS[k];
        // Yaw is mirrored by side so the left and right fins turn symmetrically.
        float yaw = (float) Math.toRadians(f[5]) * finSide(k);
        float c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
        // Rotates the fin-local x/z about the vertical axis; y is unaffected by yaw.
        float wx = x * c + z * sn, wz = -x * sn + z * c;
        out[0] = f[0] + wx;
        // Fin data is Y-down; for fin 0 at lift 0 the base (y = 0) lands at body y = 24 − 12 = 12.
        out[1] = 24f - (f[1] + lift + y);                               // Y-down → Y-up
        // Z is negated with the Y flip so the body frame keeps its handedness.
        out[2] = -(f[2] + wz);
    }

    /** A fin-local direction (yaw-rotated only) → body frame. */
    public static void finDirToBody(int k, float x, float y, float z, float[] out) {
        float[] f = FINS[k];
        // Same yaw as finToBody but no translation or lift, since a direction has no position.
        float yaw = (float) Math.toRadians(f[5]) * finSide(k);
        float c = (float) Math.cos(yaw), sn = (float) Math.sin(yaw);
        out[0] = x * c + z * sn;
        // Direction counterpart of finToBody's Y-down to Y-up flip, without the offset of 24.
        out[1] = -y;
        out[2] = -(-x * sn + z * c);
    }

    /** Emitter point near the fin tip, just proud of the front face (fin-local). */
    public static void finEmitter(int k, float[] out) {
        float h = finHeight(k);
        // 96.5% of the height, just below where the half-thickness rounds to zero at the tip.
        float y = h * 0.965f;
        out[0] = spineX(k, y);
        out[1] = y;
        // Adds the spine bow so the point follows the curved front face, plus 0.05 to sit proud of
        // it.
        out[2] = finHalfT(y, h) + spineZ(k, y) + 0.05f;
    }

    /** Thruster point at the nozzle mouth (fin-local). */
    public static void finThruster(int k, float[] out) {
        // Same height as the nozzle mouth built in fin, so the point lies on the mouth ring's
        // centre line.
        float y = NOZ_MOUTH * finHeight(k);
        out[0] = spineX(k, y);
        // Nudged 0.05 below the mouth into the exhaust side.
        out[1] = y - 0.05f;
        out[2] = nozzleZ(k, y);
    }

    static float nozzleZ(int k, float y) {
        // Nozzle axis sits behind the back face by a fixed 0.132, following the spine; fin builds
        // the bell around this centre.
        return spineZ(k, y) - finHalfT(y, finHeight(k)) - 0.132f;
    }

    /** Point on the front face at height fraction v (fin-local). */
    public static void finPanel(int k, float v, float[] out) {
        float h = finHeight(k);
        // v is a height fraction, so v = 0.5 on a 23-tall fin gives y = 11.5.
        float y = v * h;
        out[0] = spineX(k, y);
        out[1] = y;
        out[2] = finHalfT(y, h) + spineZ(k, y) + 0.02f;
    }

    /**
     * Mutable flag read by hingePoint: when true, folding also straightens the middle segment's
     * bow toward its lower hinge.
     */
    public static boolean FOLD_FLAT_MIDDLE = false;
    /**
     * Tilt angle in radians (about 17 degrees) applied by finMelt before the fin swings away.
     */
    public static final float TILT = 0.30f;
    /**
     * Shared depth of all four suck points.
     */
    public static final float BACK_Z = -2.9f;

    /**
     * d = 0 gives fold 1 (closed) and d = 1 gives 0 (open); open = 0.5 gives fold 0.75, so the fin
     * unfolds fast at first and slowly at the end.
     */
    static float fiskFold(float d) { return 1f - d * d; }

    // ==================== § fin poses ====================

    static final float[][] SUCK_AT = {    // where each fin is drawn in while melting
        {  2.4f, 21.5f, BACK_Z }, {  2.4f, 21.5f, BACK_Z },
        {  2.8f, 14.5f, BACK_Z }, {  2.8f, 14.5f, BACK_Z },
    };

    /**
     * x values are for the right side and are mirrored by finOut when used.
     */
    static final float[][] BEHIND = {     // where each fin swings to before it is drawn in
        {  5.4f, 25f, -7f }, {  5.4f, 25f, -7f },
        {  6.5f, 16f, -7f }, {  6.5f, 16f, -7f },
    };

    /** Control points of the cubic Bezier the fist flow follows. */
    public static final float[][] FLOW_PATH =
            { { 2.4f, 21f, -1.2f }, { 5.5f, 22.5f, -5.5f }, { 11f, 20.5f, -5f }, { 12.5f, 17f, -1f } };
    /**
     * flowWidth eases the ribbon from FLOW_W0 at the start of the curve to FLOW_W1 at its end.
     */
    public static final float FLOW_W0 = 2.2f, FLOW_W1 = 7.0f, FLOW_T = 0.36f, FLOW_RIPPLE = 0.35f;
    /** Hover sway: sines at unrelated rates. */
    public static final float   SWAY_X = 0.28f, SWAY_Z = 0.22f, SWAY_XHZ = 0.31f, SWAY_ZHZ = 0.27f;
    /**
     * Roll amplitude in degrees and its rate, used by hover.
     */
    public static final float ROLL_DEG = 1.8f,  ROLL_HZ = 0.38f;

    /** A fin pose: translation, unit up (y) and facing (z) axes, and a uniform scale. */
    static final class FinPose {
        /**
         * Where fin-local y = 0 lands; affine puts it in the translation column.
         */
        float tx, ty, tz;
        /**
         * Kept unit length by setY.
         */
        float yx, yy, yz;
        float zx, zy, zz;
        /**
         * Uniform, multiplied into all three axis columns by affine, so normals only need
         * renormalizing.
         */
        float scale;

        /**
         * Copies every field so nested can start from the parent's pose.
         */
        void set(FinPose o) {
            tx = o.tx; ty = o.ty; tz = o.tz;
            yx = o.yx; yy = o.yy; yz = o.yz;
            zx = o.zx; zy = o.zy; zz = o.zz;
            scale = o.scale;
        }
    }

    /**
     * Shared scratch poses reused by finForm, finMelt and finRest; PC always ends up holding the
     * result passed to affine.
     */
    static final FinPose PA = new FinPose(), PB = new FinPose(), PC = new FinPose();
    static final FinPose PD = new FinPose(), PE = new FinPose(), PF = new FinPose();
    public static final int ST_N = 6;
    /**
     * Receives the parent big fin's state while a small fin is being formed; only its [1] entry is
     * passed on.
     */
    static final float[] SB = new float[ST_N];

    /**
     * +1 for fins right of centre; mirrors right-side data such as BEHIND, SUCK_AT and the flow
     * end point.
     */
    static float finOut(int k) { return FINS[k][0] < 0 ? -1f : 1f; }

    /**
     * Fins 1 and 3 run 0.04 of progress behind; small fins use their parent's delay while forming.
     */
    public static float finDelay(int k) { return k % 2 == 1 ? 0.04f : 0f; }

    /**
     * 0 before a, 1 after b, eased between; ease(0.36, 0.46, 0.41) = smooth(0.5) = 0.5. Requires a
     * ≠ b.
     */
    static float ease(float a, float b, float x) { return smooth((x - a) / (b - a)); }

    /** Sets the facing axis to h made perpendicular to the up axis. */
    static void faceFrom(FinPose p, float hx, float hy, float hz) {
        // Gram-Schmidt: removes the part of h along the up axis. h must not be parallel to up,
        // otherwise l is zero.
        float d = hx * p.yx + hy * p.yy + hz * p.yz;
        float zx = hx - d * p.yx, zy = hy - d * p.yy, zz = hz - d * p.yz;
        // Normalizing after the projection keeps the facing axis unit length and perpendicular to
        // up.
        float l = (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
        p.zx = zx / l; p.zy = zy / l; p.zz = zz / l;
    }

    static void setY(FinPose p, float x, float y, float z) {
        // The input must be nonzero; blend and hover pass interpolated or rotated vectors that are
        // close to unit length.
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        p.yx = x / l; p.yy = y / l; p.yz = z / l;
    }

    /** Upright, scaled down and centred on c. */
    static void block(int k, float[] c, float s, FinPose p) {
        float o = finOut(k);
        // Stands the fin straight up while it is parked.
        setY(p, 0, 1, 0);
        // Faces it outward and backward (0.8, −0.6), mirrored per side.
        faceFrom(p, o * 0.8f, 0, -0.6f);
        p.scale = s;
        p.tx = o * c[0];
        // Lowers the base by half the scaled height so the fin's middle sits at c; for fin 0 at
        // its smallest scale (0.1875) the base is at 17 − 2.16 = 14.84.
        p.ty = c[1] - p.scale * finHeight(k) * 0.5f;
        p.tz = c[2];
    }

    /** Leaning outward, centred on the fin's BEHIND point. */
    static void behind(int k, FinPose p) {
        float o = finOut(k);
        float[] b = BEHIND[k];
        // Up leans 0.22 outward, then setY renormalizes it.
        setY(p, -0.22f * o, 0.975f, 0);
        faceFrom(p, o, 0, 0);
        // Small fins keep a larger scale here than big ones (0.9 against 0.85).
        p.scale = finSmall(k) ? 0.9f : 0.85f;
        float h = finHeight(k) * p.scale * 0.5f;
        // Steps back half the scaled height along the leaned up axis so the fin's middle, not its
        // base, lands on the BEHIND point.
        p.tx = o * b[0] - p.yx * h;
        p.ty = b[1] - p.yy * h;
        p.tz = b[2] - p.yz * h;
    }

    /** A small fin stacked in front of its big parent. */
    static void nested(int k, FinPose q, FinPose p) {
        // Starts from the parent's axes and translation so the child shares its orientation
        // exactly.
        p.set(q);
        p.scale = q.scale * NEST_SCALE;
        // Lines the child's mid-height up with the parent's: for fin 2 on fin 0 at scale 1, along
        // = 11.5 − 0.95 × 8 = 3.9.
        float along = q.scale * finHeight(finParent(k)) * 0.5f - p.scale * finHeight(k) * 0.5f;
        // Pushes the child forward along the facing axis past the parent's closed front depth,
        // plus a margin for its own thickness.
        float ahead = closedFront(finParent(k)) * q.scale + 0.61f * p.scale + 0.1f;
        p.tx = q.tx + along * q.yx + ahead * q.zx;
        p.ty = q.ty + along * q.yy + ahead * q.zy;
        p.tz = q.tz + along * q.yz + ahead * q.zz;
    }

    /** The fin's resting place from FINS. */
    static void placed(int k, FinPose p) {
        // Uses the same side-mirrored yaw as finToBody.
        float yaw = (float) Math.toRadians(FINS[k][5]) * finSide(k);
        p.yx = 0; p.yy = 1; p.yz = 0;
        // The facing axis is the fin's yawed +z; up stays vertical.
        p.zx = (float) Math.sin(yaw); p.zy = 0; p.zz = (float) Math.cos(yaw);
        p.scale = 1f;
        // Raw FINS coordinates, still in the fin data's own frame.
        p.tx = FINS[k][0]; p.ty = FINS[k][1]; p.tz = FINS[k][2];
    }

    /** Adds bob, sway and a slight roll, weighted by w. */
    static void hover(int k, float time, float w, FinPose p) {
        // A zero weight leaves the pose untouched, so a pose without hover costs nothing.
        if (w <= 0) return;
        // Each fin's phase offsets all its sines, so the four fins drift out of step.
        float ph = FINS[k][6];
        double tau = 2 * Math.PI * time;
        // Bob of up to BOB_AMP × w in y at BOB_HZ cycles per time unit.
        p.ty += w * BOB_AMP * (float) Math.sin(tau * BOB_HZ + ph);
        p.tx += w * SWAY_X * (float) Math.sin(tau * SWAY_XHZ + 1.3 * ph);
        p.tz += w * SWAY_Z * (float) Math.sin(tau * SWAY_ZHZ + 0.7 * ph);
        // Roll of up to ROLL_DEG × w degrees; the extra 0.5 radian shifts it off the bob's phase.
        float roll = (float) Math.toRadians(w * ROLL_DEG * Math.sin(tau * ROLL_HZ + ph + 0.5));
        float c = (float) Math.cos(roll), s = (float) Math.sin(roll);
        // k is up × facing, the pose's local x axis.
        float kx = p.yy * p.zz - p.yz * p.zy, ky = p.yz * p.zx - p.yx * p.zz, kz = p.yx * p.zy - p.yy * p.zx;
        // Rotates up toward x, a roll about the facing axis; facing stays perpendicular because
        // both x and y are.
        setY(p, p.yx * c + kx * s, p.yy * c + ky * s, p.yz * c + kz * s);
    }

    /** Blends a → b by w, with an arc bulge of (o·bx, by, bz) peaking mid-way. */
    static void blend(FinPose a, FinPose b, float w, float o, float bx, float by, float bz, FinPose p) {
        // sin(πw) is 0 at both ends and 1 at w = 0.5, so the bulge never moves the endpoints.
        float arc = (float) Math.sin(Math.PI * w);
        p.tx = lerp(a.tx, b.tx, w) + o * bx * arc;
        p.ty = lerp(a.ty, b.ty, w) + by * arc;
        p.tz = lerp(a.tz, b.tz, w) + bz * arc;
        // Lerped axes are renormalized, and the facing axis is re-orthogonalized against the new
        // up.
        setY(p, lerp(a.yx, b.yx, w), lerp(a.yy, b.yy, w), lerp(a.yz, b.yz, w));
        // Keeps the pair orthonormal even when the two poses' axes are far apart.
        faceFrom(p, lerp(a.zx, b.zx, w), lerp(a.zy, b.zy, w), lerp(a.zz, b.zz, w));
        p.scale = lerp(a.scale, b.scale, w);
    }

    /** Writes the pose as a row-major 3x4 affine matrix. */
    static void affine(FinPose p, float[] out) {
        // x = up × facing completes a right-handed basis.
        float xx = p.yy * p.zz - p.yz * p.zy, xy = p.yz * p.zx - p.yx * p.zz, xz = p.yx * p.zy - p.yy * p.zx;
        float s = p.scale;
        // Row-major layout: each row holds scaled x, y, z axis components and then the
        // translation, as posed and posedPoint read it.
        out[0] = xx * s; out[1] = p.yx * s; out[2] = p.zx * s;  out[3] = p.tx;
        out[4] = xy * s; out[5] = p.yy * s; out[6] = p.zy * s;  out[7] = p.ty;
        out[8] = xz * s; out[9] = p.yz * s; out[10] = p.zz * s; out[11] = p.tz;
    }

    /**
     * Forming timeline for a big fin at progress s, offset by its delay: appears at 0.36, grows
     * until 0.46, flies to its resting place from 0.46 to 0.67, and opens from 0.62 to 1.12.
     */
    static void bigForm(int k, float s, float time, FinPose p, float[] st) {
        float lag = finDelay(k), o = finOut(k);
        // The fin grows from 25% to 100% of BLOCK_SCALE.
        float grow = ease(0.36f + lag, 0.46f + lag, s);
        float leave = ease(0.46f + lag, 0.67f + lag, s);
        float open = ease(0.62f + lag, 1.12f + lag, s);
        // Visibility switches on the moment growth starts.
        st[0] = s < 0.36f + lag ? 0 : 1f;
        // Falls from 1 to 0 between 0.74 and 0.98.
        st[1] = 1f - ease(0.74f + lag, 0.98f + lag, s);
        // Hover fades in as the fin settles, reaching full weight at s = 1.
        st[2] = ease(0.66f + lag, 1f, s);
        // The open window ends past 1: at s = 1 with no delay open ≈ 0.85, giving fold ≈ 0.27.
        st[3] = fiskFold(open);
        st[4] = 0;
        st[5] = 0;
        // Parks the fin at the end point of the flow curve on its own side; flow side 0 and fin 0
        // both use −1, so each fin appears where its ribbon ends.
        block(k, FLOW_PATH[3], BLOCK_SCALE * (0.25f + 0.75f * grow), PA);
        placed(k, PB);
        hover(k, time, st[2], PB);
        // Bulges outward, up and backward mid-flight.
        blend(PA, PB, leave, o, 1.2f, 1f, -1f, p);
    }

    /**
     * Fin k's affine while forming at progress s; st receives per-fin state
     * ([0] visible, [2] hover weight, [3] fold, [5] suck).
     */
    public static void finForm(int k, float s, float time, float[] out, float[] st) {
        // Big fins use their own timeline directly.
        if (!finSmall(k)) {
            bigForm(k, s, time, PC, st);
            affine(PC, out);
            return;
        }
        // A small fin follows its parent's timeline and delay, then launches from a pose nested on
        // the parent.
        int big = finParent(k);
        float lag = finDelay(big);
        // The small fin leaves the parent between 0.7 and 0.84.
        float sp = ease(0.7f + lag, 0.84f + lag, s);
        float open = ease(0.68f + lag, 1.1800001f + lag, s);
        // Runs the parent's timeline into PD and SB so the child rides on the parent until it
        // launches.
        bigForm(big, s, time, PD, SB);
        nested(k, PD, PE);
        // Shares the parent's [1] value.
        st[1] = SB[1];
        st[2] = ease(0.8f + lag, 1.1f, s);
        st[3] = fiskFold(open);
        st[4] = 0;
        st[5] = 0;
        // Before launch the child is hidden but still gets its nested affine.
        if (sp <= 0) {
            st[0] = 0;
            affine(PE, out);
            return;
        }
        st[0] = 1f;
        placed(k, PF);
        hover(k, time, st[2], PF);
        // Blends from the nested pose to its resting place with its own, larger outward arc.
        blend(PE, PF, sp, finOut(k), 1.6f, 0.6f, -0.8f, PC);
        affine(PC, out);
    }

    /** Fin k's affine while melting at progress u: swings behind, then is drawn into SUCK_AT. */
    public static void finMelt(int k, float u, float time, float[] out, float[] st) {
        // Big fins start melting at u = 0.22, small fins at 0.5; odd fins add half their 0.04
        // delay, so fin 3 starts at 0.52.
        float t0 = (finSmall(k) ? 0.5f : 0.22f) + finDelay(k) * 0.5f;
        float swing = ease(t0 + 0.04f, t0 + 0.26f, u);
        float suck = ease(t0 + 0.16f, t0 + 0.44f, u);
        // Hidden once it has been drawn fully into the suck point: u = 0.66 for fin 0, 0.94 for
        // fin 2.
        st[0] = suck >= 1f ? 0 : 1f;
        st[1] = ease(t0, t0 + 0.1f, u);
        // Hover fades out over 0.1 of progress around the start.
        st[2] = 1f - ease(t0 - 0.04f, t0 + 0.06f, u);
        // The fold rises from 0 to 1 between t0 − 0.04 and t0 + 0.2725, so the fin closes as it
        // leaves.
        st[3] = fiskFold(1f - ease(t0 - 0.04f, t0 - 0.04f + 0.3125f, u));
        st[4] = 0;
        st[5] = suck;
        placed(k, PA);
        hover(k, time, st[2], PA);
        // Tilts the hovering resting pose, so the lean starts from where the fin actually is.
        tilt(k, TILT * ease(t0 - 0.04f, t0 + 0.04f, u), PA);
        behind(k, PB);
        // Arcs out, up and back toward BEHIND.
        blend(PA, PB, swing, finOut(k), 1.5f, 3f, -3f, PC);
        if (suck > 0) {
            // The pull acts on the fin's mid-height point, so the whole fin is dragged until its
            // middle reaches SUCK_AT.
            float hh = finHeight(k) * PC.scale * 0.5f;
            float mx = PC.tx + PC.yx * hh, my = PC.ty + PC.yy * hh, mz = PC.tz + PC.yz * hh;
            // Linear in suck: at suck = 0.5 the middle has covered half the remaining distance.
            PC.tx += (finOut(k) * SUCK_AT[k][0] - mx) * suck;
            PC.ty += (SUCK_AT[k][1] - my) * suck;
            PC.tz += (SUCK_AT[k][2] - mz) * suck;
        }
        affine(PC, out);
    }

    /**
     * A zero angle returns early, so the tilt costs nothing before it starts.
     */
    static void tilt(int k, float ang, FinPose p) {
        if (ang == 0) return;
        float xx = p.yy * p.zz - p.yz * p.zy, xy = p.yz * p.zx - p.yx * p.zz, xz = p.yx * p.zy - p.yy * p.zx;
        // The sign follows the side so both sides lean in mirror image.
        float sd = -finSide(k);
        float c = (float) Math.cos(ang), sn = (float) Math.sin(ang);
        // Rotates up toward the pose's local x axis (up × facing); facing stays perpendicular.
        setY(p, p.yx * c + sd * xx * sn, p.yy * c + sd * xy * sn, p.yz * c + sd * xz * sn);
    }

    /** out[0..2] = the suck point, out[3..5] = unit direction from it toward BEHIND. */
    public static void suckAt(int k, float[] out) {
        float o = finOut(k);
        out[0] = o * SUCK_AT[k][0];
        out[1] = SUCK_AT[k][1];
        out[2] = SUCK_AT[k][2];
        // For fin 0 the vector is (−3, 3.5, −4.1), length about 6.17; the suck and BEHIND rows
        // differ for every fin, so l is never zero.
        float ax = o * BEHIND[k][0] - out[0], ay = BEHIND[k][1] - out[1], az = BEHIND[k][2] - out[2];
        // The direction is normalized so callers can step along it by distance.
        float l = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        out[3] = ax / l; out[4] = ay / l; out[5] = az / l;
    }

    /** Distance along the flow that is visible at progress s, or -1 when hidden. */
    public static float flowFront(int side, float s) {
        float lag = finDelay(side);
        // Product of a rise (0.2 to 0.4) and a fall (0.48 to 0.66); side 1 uses the 0.04 delay,
        // matching fin 1.
        float f = ease(0.2f + lag, 0.4f + lag, s) * (1f - ease(0.48f + lag, 0.66f + lag, s));
        // Scaling past the full length by 0.4 lets the front move beyond the ribbon's end; at s =
        // 0.3 on side 0 the front is at half of that.
        return f <= 0.001f ? -1 : f * (flowLength() + 0.4f);
    }

    public static float finCharge(int k, float s) {
        // Small fins use their parent's delay plus 0.04 more.
        float lag = finDelay(finSmall(k) ? finParent(k) : k) + (finSmall(k) ? 0.04f : 0f);
        // Runs from −0.05 before the window to 1.1 after it.
        return 1.15f * ease(0.8f + lag, 0.98f + lag, s) - 0.05f;
    }

    static final float[] P3 = new float[3];

    /**
     * posed stores CONSUME_MAX minus a vertex's distance to the suck point, and consumeFront is
     * CONSUME_MAX − suck × CONSUME_R, so d exceeds the front exactly for vertices within suck × 14
     * of it; at suck = 0.5, within 7.
     */
    public static final float CONSUME_R = 14f, CONSUME_MAX = 40f;

    // ==================== § gauntlet shell constants ====================

    public static final float G_CX = -1f, G_Y0 = 2.2f, G_Y1 = 10.2f, G_WRIST_Y = 4.3f, G_FULL_Y = 8.3f;
    /**
     * Radii the cross-section grows to from G_R0: A is the x half-axis, T the half-axis toward −z,
     * B toward +z.
     */
    public static final float G_AW = 3.4f, G_TW = 3.35f, G_BW = 3.6f, G_R0 = 2.35f;
    /**
     * Final radii after widening; the superellipse exponent goes from 4 (boxy) to 2.6 (rounder);
     * above G_ROUND the top closes.
     */
    public static final float G_A1 = 3.5f, G_T1 = 3.4f, G_B1 = 3.95f, G_N0 = 4.0f, G_N1 = 2.6f, G_ROUND = 0.90f;
    /**
     * Mouth cut-out: ellipsoid centred at (G_CX, G_MY, G_MZ) with semi-axes G_MX, G_MB, G_MA, plus
     * a wedge opening upward from (G_HY, G_HZ).
     */
    public static final float G_MY = 10.1f, G_MZ = 1f, G_MA = 2.6f, G_MB = 2.6f, G_MX = 2.8f, G_HY = 6.0f, G_HZ = 0.30f, G_UP = 0.45f, G_DN = 0.40f;
    /**
     * Inward offset of the inner shell; the rolled lip's 0.16 radius is exactly half of it.
     */
    public static final float G_THICK = 0.32f;
    /**
     * Default quad counts around and along the outer shell.
     */
    public static final int G_AROUND = 48, G_ALONG = 26;
    /**
     * The barrel, core and mechanics are centred on the axis (G_CX, CORE_Z).
     */
    public static final float CORE_Y = 9.5f, CORE_Z = 2.65f, CORE_RING = 0.8f, CORE_R = 0.56f;
    /**
     * The barrel runs up from BARREL_Y0 to the core at 9.45.
     */
    public static final float BARREL_Y0 = 7.2f, BARREL_R = 0.7f;

    /**
     * Inverts the warped station map so segment boundaries land exactly on quarter heights.
     */
    static float finStationInv(float v) {                               // inverse of finStation by bisection
        float lo = 0, hi = 1;
        // 40 halvings narrow the interval far below float precision; finStationInv(0.25) comes out
        // near 0.33.
        for (int i = 0; i < 40; i++) { float m = 0.5f * (lo + hi); if (finStation(m) < v) lo = m; else hi = m; }
        return 0.5f * (lo + hi);
    }

    /** Which segment a fin-local y falls in. */
    public static int finSegAt(int k, float y) {
        // For h = 23 and y = 12: 12 / 23 × 4 = 2.09, so segment 2; values below 0 or at h and
        // above are clamped to 0 or 3.
        int s = (int) Math.floor(y / finHeight(k) * FIN_SEGS);
        return Math.max(0, Math.min(FIN_SEGS - 1, s));
    }

    /**
     * Folds a fin-local point (and optionally its normal) by fold amount f: the parts below
     * HINGE_LO and above HINGE_HI swing forward about hinges in front of the fin.
     */
    public static void hingePoint(int k, float f, float x, float y, float z, float nx, float ny, float nz,
                                  float[] out, float[] on) {
        // Hinges at 25% and 75% of the height; fold 1 gives 180 degrees in radians.
        float h = finHeight(k), lo = HINGE_LO * h, hi = HINGE_HI * h, th = f * HINGE_DEG * 0.017453292f;
        // && binds tighter than ||: the point passes through when there is no fold or when it lies
        // strictly inside the middle band.
        if (th <= 0 || y > lo && y < hi) {
            // With the flag set, the middle band loses its bow relative to the lower hinge as the
            // fold grows.
            if (FOLD_FLAT_MIDDLE && th > 0) {
                x -= (spineX(k, y) - spineX(k, lo)) * f;
                z -= (spineZ(k, y) - spineZ(k, lo)) * f;
            }
            out[0] = x; out[1] = y; out[2] = z;
            if (on != null) { on[0] = nx; on[1] = ny; on[2] = nz; }
            return;
        }
        boolean top = y >= hi;
        float jy = top ? hi : lo;
        // Straightens the flap's bow relative to its hinge, so the flap swings as a flat slab.
        x -= (spineX(k, y) - spineX(k, jy)) * f;
        z -= (spineZ(k, y) - spineZ(k, jy)) * f;
        // The hinge line sits just in front of the tallest front relief (thickness, lip and
        // capsules), so folded flaps clear it.
        float front = spineZ(k, jy) + FIN_HT + FIN_LIP + CAPS_Z, jz = front + 0.06f;
        // The sine's sign is flipped for the bottom flap, so both flaps fold forward over the
        // front face: at 90 degrees each points straight out along +z.
        float c = (float) Math.cos(th), s = (float) Math.sin(th) * (top ? 1f : -1f), dy = y - jy, dz = z - jz;
        out[0] = x; out[1] = jy + dy * c - dz * s; out[2] = jz + dy * s + dz * c;
        // Same rotation applied to the normal; no renormalizing is needed.
        if (on != null) { on[0] = nx; on[1] = ny * c - nz * s; on[2] = ny * s + nz * c; }
    }

    /** Depth in front of a closed (folded) fin. */
    static float closedFront(int k) {
        // Closed front depth for fin 0 is about 0.55 of spine bow at the upper hinge plus 2.85 of
        // fixed terms, so roughly 3.4.
        float depth = 1.4799999f;
        return spineZ(k, HINGE_HI * finHeight(k)) + FIN_HT + FIN_LIP + CAPS_Z + HINGE_GAP + depth + 0.38f;
    }

    /** A fin-local point folded and then transformed by affine a. */
    public static void posedPoint(int k, float[] a, float fold, float curl, float x, float y, float z, float[] out) {
        // Allocates a scratch array on every call.
        float[] p = new float[3];
        // fold and curl both drive the same hinges; the larger wins.
        float f = Math.max(fold, curl);
        if (f > 0.001f) { hingePoint(k, f, x, y, z, 0, 0, 1, p, null); x = p[0]; y = p[1]; z = p[2]; }
        out[0] = a[0] * x + a[1] * y + a[2] * z + a[3];
        out[1] = a[4] * x + a[5] * y + a[6] * z + a[7];
        out[2] = a[8] * x + a[9] * y + a[10] * z + a[11];
    }

    /**
     * A copy of fin mesh m folded and transformed by affine a. While sucking, d holds
     * CONSUME_MAX minus the distance to the suck point.
     */
    public static Mesh posed(Mesh m, int k, float[] a, float fold, float curl, float suck) {
        // Only positions, normals and, while sucking, d get new arrays; indices, parts, segments,
        // UVs and the axis channels are the source mesh's own arrays, so both meshes see any
        // change to them.
        Mesh r = new Mesh(m.name);
        r.nv = m.nv;
        r.nc = m.nc;
        r.q = m.q;
        r.part = m.part;
        r.seg = m.seg;
        r.u = m.u;
        r.v = m.v;
        // While sucking, d is recomputed from the suck point instead of being shared with the
        // source.
        r.d = suck > 0 ? new float[m.nv] : m.d;
        r.ax = m.ax;
        r.ay = m.ay;
        r.az = m.az;
        // The largest possible d is CONSUME_MAX, reached at the suck point itself.
        r.dMax = suck > 0 ? CONSUME_MAX : m.dMax;
        r.x = new float[m.nv]; r.y = new float[m.nv]; r.z = new float[m.nv];
        r.nx = new float[m.nv]; r.ny = new float[m.nv]; r.nz = new float[m.nv];
        float[] p = new float[3], n = new float[3], e = new float[6];
        // Only e[0..2], the suck point, is used below.
        suckAt(k, e);
        for (int i = 0; i < m.nv; i++) {
            float x = m.x[i], y = m.y[i], z = m.z[i];
            float nx = m.nx[i], ny = m.ny[i], nz = m.nz[i];
            float f = Math.max(fold, curl);
            if (f > 0.001f) {
                hingePoint(k, f, x, y, z, nx, ny, nz, p, n);
                x = p[0]; y = p[1]; z = p[2];
                nx = n[0]; ny = n[1]; nz = n[2];
            }
            float wx = a[0] * x + a[1] * y + a[2] * z + a[3];
            float wy = a[4] * x + a[5] * y + a[6] * z + a[7];
            float wz = a[8] * x + a[9] * y + a[10] * z + a[11];
            // Normals use only the linear part; with uniform scale and orthonormal axes,
            // renormalizing restores them.
            float vx = a[0] * nx + a[1] * ny + a[2] * nz;
            float vy = a[4] * nx + a[5] * ny + a[6] * nz;
            float vz = a[8] * nx + a[9] * ny + a[10] * nz;
            // The tiny term keeps a zero-length normal from dividing by zero.
            float l = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-12f;
            r.x[i] = wx; r.y[i] = wy; r.z[i] = wz;
            r.nx[i] = vx / l; r.ny[i] = vy / l; r.nz[i] = vz / l;
            if (suck > 0) {
                float dx = wx - e[0], dy = wy - e[1], dz = wz - e[2];
                // Larger d means closer to the suck point.
                r.d[i] = CONSUME_MAX - (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
        }
        return r;
    }

    public static float consumeFront(float suck) {
        // −1 when there is no suck; otherwise falls from 40 to 26 as suck goes from 0 to 1.
        return suck > 0 ? CONSUME_MAX - suck * CONSUME_R : -1;
    }

    /** Rotates affine a about Y by yawDeg·w and offsets it by (ox, oy, oz)·w. */
    public static void follow(float[] a, float ox, float oy, float oz, float yawDeg, float w) {
        if (w <= 0) return;
        if (yawDeg != 0) {
            // Scaled by w, so yawDeg = 10 at w = 0.5 turns by 5 degrees.
            double l = Math.toRadians(yawDeg * w);
            float c = (float) Math.cos(l), s = (float) Math.sin(l);
            // All four columns of rows 0 and 2 turn, including translation, so the rotation is
            // about the body Y axis through the origin rather than the fin's base.
            for (int col = 0; col < 4; col++) {
                float x = a[col], z = a[8 + col];
                a[col] = x * c - z * s;
                a[8 + col] = x * s + z * c;
            }
        }
        // The offset is also weighted by w.
        a[3] += ox * w; a[7] += oy * w; a[11] += oz * w;
    }

    /** Fin k's affine at rest, hovering. */
    public static void finRest(int k, float time, float[] out, float[] st) {
        // Fully open, fully visible, full hover, no suck; st uses the same layout as finForm and
        // finMelt.
        placed(k, PC);
        hover(k, time, 1f, PC);
        st[0] = 1f;
        st[1] = 0;
        st[2] = 1f;
        st[3] = 0;
        st[4] = 0;
        st[5] = 0;
        affine(PC, out);
    }

    /**
     * Fixed points on the core and just above it along the barrel axis.
     */
    public static final float[] CORE = { -1f, 9.65f, 2.65f };
    public static final float[] MUZZLE = { -1f, 10.7f, 2.65f };
    /**
     * Filled once by gRims: ARCH is just below the mouth rim at phi = 0, LOWER_LIGHT just below it
     * at phi = π.
     */
    public static final float[] ARCH = new float[3];
    public static final float[] LOWER_LIGHT = new float[3];

    // ==================== § gauntlet shell surface ====================

    static float gGrow(float s) {
        // y − G_Y0 is 8s, so growth completes 2.1 units up, at s ≈ 0.26; at s = 0.131 it is half
        // done.
        float y = G_Y0 + s * 8f;
        return smooth((y - G_Y0) / 2.1000001f);
    }

    static float gWiden(float s) {
        float y = G_Y0 + s * 8f;
        // Widening starts at the wrist (y = 4.3, s ≈ 0.26, where growth ends) and completes at y =
        // 8.3 (s ≈ 0.76).
        return smooth((y - G_WRIST_Y) / 4f);
    }

    static float gStage(float s, float r0, float w, float j) {
        // First grows from r0 to w, then widens from that to j; for gA at s = 0.5: 3.4 + 0.1 ×
        // 0.46 ≈ 3.45.
        return lerp(lerp(r0, w, gGrow(s)), j, gWiden(s));
    }

    static float gRound(float s) {                                      // rounds the closed top
        // Below s = 0.9 the radius is untouched.
        if (s <= G_ROUND) return 1f;
        // Above it the radius shrinks on a quarter circle to 0 at s = 1; at s = 0.95 the factor is
        // 0.866.
        float e = Math.min(1f, (s - G_ROUND) / 0.100000024f);
        return (float) Math.sqrt(Math.max(0.0, 1.0 - e * e));
    }

    /**
     * Half-axis in x; gT and gB are the −z and +z half-axes, all closed by gRound.
     */
    static float gA(float s) { return gStage(s, G_R0, G_AW, G_A1) * gRound(s); }

    static float gT(float s) { return gStage(s, G_R0, G_TW, G_T1) * gRound(s); }

    static float gB(float s) { return gStage(s, G_R0, G_BW, G_B1) * gRound(s); }

    /**
     * The exponent follows growth only, not widening.
     */
    static float gN(float s) { return lerp(G_N0, G_N1, gGrow(s)); }

    /**
     * The cross-section centre never shifts in z.
     */
    static float gZ(float s) { return 0; }

    /** Superellipse cross-section point at angle phi and height fraction s. */
    static void gSurf(double phi, float s, float[] p) {
        // phi = 0 points along −z, and increasing phi turns toward +x.
        float sx = (float) Math.sin(phi), sz = (float) -Math.cos(phi);
        // The −z half of the section uses the T radius and the +z half the B radius.
        float a = gA(s), h = sz < 0 ? gT(s) : gB(s), n = gN(s);
        double r = 0;
        // When a radius has collapsed (at s = 1) r stays 0 and the point falls on the axis.
        if (a > 1e-5f && h > 1e-5f) {
            // Superellipse radius in direction (sx, sz); at phi = 0 this is exactly the T radius.
            r = 1.0 / Math.pow(Math.pow(Math.abs(sx) / a, n) + Math.pow(Math.abs(sz) / h, n), 1.0 / n);
        }
        p[0] = G_CX + (float) (r * sx);
        p[1] = G_Y0 + s * 8f;
        p[2] = gZ(s) + (float) (r * sz);
    }

    /** True inside the cut-out mouth: an ellipsoid near the top plus a wedge in front. */
    static boolean gInMouth(float[] p) {
        // Normalized ellipsoid coordinates: a sum of squares below 1 is inside.
        float ey = (p[1] - G_MY) / G_MB, ez = (p[2] - G_MZ) / G_MA, ex = (p[0] - G_CX) / G_MX;
        // Inside the ellipsoid counts as mouth.
        if (ey * ey + ez * ez + ex * ex < 1) return true;
        float dy = p[1] - G_HY, dz = p[2] - G_HZ;
        // The wedge lies above G_HY; at y = 8 (dy = 1.8) it spans z − 0.3 from −0.81 to 0.72.
        return dy > 0 && dz > -G_UP * dy && dz < G_DN * dy;
    }

    /**
     * Scratch point for gRimS.
     */
    static final float[] GP = new float[3];
    /**
     * Mouth-rim height fraction sampled around the shell; built by gRims.
     */
    static double[] RIM_S;
    /**
     * Number of chords used for the flow arc-length table.
     */
    static final int OUT_N = 12, FLOW_SAMPLES = 64;
    /**
     * Cumulative arc length of the flow curve, built on the first flowLengthAt call.
     */
    static float[] flowLen;

    // ==================== § shell plates ====================

    public static final float PLATE_H = 0.25f, PLATE_GAP = 2.2f, PLATE_GAP_V = 0.018f, PLATE_BEVEL = 5f, PLATE_BEVEL_V = 0.045f;
    /** v0, v1, kind. */
    public static final float[][] PLATE_SET =
        { {0.33f, 0.60f, 0}, {0.60f, 0.84f, 0}, {0.33f, 0.60f, 1}, {0.60f, 0.86f, 1}, {0.24f, 0.60f, 2}, {0.60f, 0.80f, 2} };

    // ==================== § gold fist inlay ====================

    public static final float FIST_X0 = -2.85f, FIST_X1 = 0.85f, FIST_Y = 8.45f, FIST_H = 0.08f;
    /**
     * The band runs from FIST_Z0 to FIST_BAND in z, fingers reach out to FIST_Z1, and each
     * finger's root half-width is FIST_HW.
     */
    public static final float FIST_Z0 = -1.15f, FIST_BAND = -0.84f, FIST_Z1 = 0.20f, FIST_HW = 0.42f;
    /**
     * x centres of the four fingers across the band.
     */
    public static final float[] FIST_CX = { -2.43f, -1.53f, -0.57f, 0.38f };   // finger centres
    public static final float[][] INLAYS = {{ 48, 5, 11, 0.15f, 0.34f, 1 }};

    // ==================== § first-person lighting ====================

    public static final float[] FP_KEY_DIR, FP_FILL_DIR;
    static { FP_KEY_DIR = norm(-0.4f, 0.8f, 0.45f); FP_FILL_DIR = norm(0.75f, -0.1f, 0.65f); }
    /**
     * Not final: fpLight reads these on every call, so changing them takes effect at once.
     */
    public static float FP_AMB = 0.36f, FP_KEY = 0.64f, FP_WRAP = 0.25f;
    /**
     * FP_RIM = 0 makes the rim output 0.
     */
    public static float FP_FILL = 0.10f, FP_GLOSS = 0.45f, FP_SHEEN = 0.08f, FP_RIM = 0f;

    static {
        // Java runs static initializers in textual order, so GP and the shell constants are ready
        // when this builds the rim table.
        gRims();
    }

    /** Height fraction where the shell meets the mouth at angle phi (1 if it never does). */
    static double gRimS(double phi) {
        // Tests the top of the column first.
        gSurf(phi, 1f, GP);
        // The shell reaches its closed top without entering the mouth at this angle.
        if (!gInMouth(GP)) return 1.0;
        // Bisection keeps hi inside the mouth and lo below it; if the whole column is inside, the
        // result tends toward 0.
        double lo = 0, hi = 1;
        for (int i = 0; i < 40; i++) {
            double m = (lo + hi) * 0.5;
            gSurf(phi, (float) m, GP);
            if (gInMouth(GP)) hi = m; else lo = m;
        }
        // The midpoint of the final interval is the rim height fraction.
        return (lo + hi) * 0.5;
    }

    /**
     * Synchronized with a null check, so the table is built only once.
     */
    static synchronized void gRims() {
        if (RIM_S != null) return;
        // 720 samples, one every half degree.
        int n = 720;
        // n + 1 entries so the last repeats phi = 2π and rimAt can always read t[i + 1].
        double[] r = new double[n + 1];
        for (int i = 0; i <= n; i++) r[i] = gRimS(i * 2.0 * Math.PI / n);
        // The finished table is published only after it is fully filled.
        RIM_S = r;
        // Markers sit slightly below the rim: 0.075 in s at phi = 0, and 0.045 at phi = π (entry
        // n/2).
        gSurf(0, (float) (r[0] - 0.075), ARCH);
        gSurf(Math.PI, (float) (r[n / 2] - 0.045), LOWER_LIGHT);
    }

    /**
     * Wraps phi into one turn, so negative angles from shellPoint work.
     */
    static double rimAt(double phi) {                                   // interpolated rim table
        double[] t = RIM_S;
        int n = t.length - 1;
        // Fraction of a turn times n: phi of 1 degree gives f = 2, exactly entry 2.
        double f = (phi / (Math.PI * 2) - Math.floor(phi / (Math.PI * 2))) * n;
        // Clamping to n − 1 keeps i + 1 inside the table.
        int i = Math.min(n - 1, (int) f);
        return t[i] + (t[i + 1] - t[i]) * (f - i);
    }

    /** Outward shell normal n and the unit up-tangent m (perpendicular to n) at (phi, s). */
    static void gFrame(double phi, float s, float[] n, float[] m) {
        // Allocates five scratch arrays on every call.
        float[] a = new float[3], b = new float[3], c = new float[3], d = new float[3], p = new float[3];
        // Central differences in angle and in height fraction.
        double e = 0.001;
        float es = 0.001f;
        // s is clamped to [0, 1], so at the ends the height difference becomes one-sided.
        gSurf(phi + e, s, a); gSurf(phi - e, s, b);
        gSurf(phi, Math.min(1f, s + es), c); gSurf(phi, Math.max(0f, s - es), d);
        gSurf(phi, s, p);
        float ux = a[0] - b[0], uy = a[1] - b[1], uz = a[2] - b[2];
        float vx = c[0] - d[0], vy = c[1] - d[1], vz = c[2] - d[2];
        // Cross product of the around and up tangents.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-9f;
        nx /= nl; ny /= nl; nz /= nl;
        // Flips the normal if it points toward the shell axis, so it is always outward.
        if (nx * (p[0] - G_CX) + nz * (p[2] - gZ(s)) < 0) { nx = -nx; ny = -ny; nz = -nz; }
        n[0] = nx; n[1] = ny; n[2] = nz;
        float vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-9f;
        vx /= vl; vy /= vl; vz /= vl;
        // Projects the up tangent off the normal, leaving a unit tangent perpendicular to it.
        float dn = vx * nx + vy * ny + vz * nz;
        vx -= dn * nx; vy -= dn * ny; vz -= dn * nz;
        vl = (float) Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-9f;
        // Callers cap s at 0.995 so these samples stay off the collapsed top, where the radius is
        // 0.
        m[0] = vx / vl; m[1] = vy / vl; m[2] = vz / vl;
    }

    // ==================== § meshes ====================

    public static final class Mesh {
        /**
         * Fin meshes are named "fin<k>", ribbons "flow<side>", gauntlets "gauntlet_l" or
         * "gauntlet_r".
         */
        public final String name;
        /**
         * Per-vertex arrays: position, unit normal, atlas UV, a distance value d, and the axis
         * channels (a point on the fin spine or shell axis, or for ribbons their thickness
         * direction).
         */
        public int nv; public float[] x, y, z, nx, ny, nz, u, v, d, ax, ay, az;
        /**
         * nc quads, four vertex indices each, stored one after another in q.
         */
        public int nc; public int[] q;
        /**
         * One piece id per quad.
         */
        public byte[] part;
        /** Which fin segment each vertex belongs to; 0 on non-fin meshes. */
        public byte[] seg;
        /**
         * Largest d; set by done and replaced with CONSUME_MAX by posed while sucking.
         */
        public float dMax;
        /**
         * Meshes come only from Builder.done or posed.
         */
        Mesh(String name) { this.name = name; }
    }

    /** A parametric patch: (a, b) in [0,1]² → o = x,y,z, u,v, d, ax,ay,az, outward hint. */
    interface Surf { void at(float a, float b, float[] o); }

    /**
     * Accumulates vertices and quads from several patches into one mesh; call done once at the
     * end.
     */
    static final class Builder {
        /**
         * done fills this Mesh and returns it.
         */
        final Mesh m;
        /**
         * Starts at 1024 vertices; vert doubles every per-vertex array together.
         */
        float[] x = new float[1024], y = new float[1024], z = new float[1024],
                nx = new float[1024], ny = new float[1024], nz = new float[1024],
                u = new float[1024], v = new float[1024], d = new float[1024], ax = new float[1024], ay = new float[1024], az = new float[1024];
        int nv;
        int[] q = new int[1024];
        /**
         * 256 quads' worth, matching q's 1024 = 256 × 4; cell keeps the two in step.
         */
        byte[] part = new byte[256];
        /**
         * Written into sg for every vertex that face emits; set it before each patch.
         */
        byte curSeg;
        byte[] sg = new byte[1024];
        int nc;

        /**
         * The mesh gets its name now and its data in done.
         */
        Builder(String name) { m = new Mesh(name); }

        /**
         * Returns the next vertex index.
         */
        int vert() {
            // All per-vertex arrays grow in lockstep, so every index is valid in each of them.
            if (nv >= x.length) {
                int n = x.length * 2;
                x = Arrays.copyOf(x, n); y = Arrays.copyOf(y, n); z = Arrays.copyOf(z, n);
                nx = Arrays.copyOf(nx, n); ny = Arrays.copyOf(ny, n); nz = Arrays.copyOf(nz, n);
                u = Arrays.copyOf(u, n); v = Arrays.copyOf(v, n); d = Arrays.copyOf(d, n); ax = Arrays.copyOf(ax, n); ay = Arrays.copyOf(ay, n); az = Arrays.copyOf(az, n);
                sg = Arrays.copyOf(sg, n);
            }
            return nv++;
        }

        /**
         * Returns the next quad index.
         */
        int cell() {
            // q grows to four times part's new length, keeping room for four indices per quad.
            if (nc >= part.length) { int n = part.length * 2; part = Arrays.copyOf(part, n); q = Arrays.copyOf(q, n * 4); }
            return nc++;
        }

        /** Finite-difference surface normal, oriented along the outward hint o[9..11]. */
        static void normal(Surf s, float a, float b, float[] o, float[] oa, float[] ob, float[] n) {
            // Step in patch parameters; clamped at the borders, so edges get one-sided
            // differences.
            float e = 0.0015f;
            // oa and ob are overwritten as scratch; o keeps the point's own data, including the
            // hint.
            float a0 = Math.max(0, a - e), a1 = Math.min(1, a + e), b0 = Math.max(0, b - e), b1 = Math.min(1, b + e);
            s.at(a1, b, oa); s.at(a0, b, ob);
            float dax = oa[0] - ob[0], day = oa[1] - ob[1], daz = oa[2] - ob[2];
            s.at(a, b1, oa); s.at(a, b0, ob);
            float dbx = oa[0] - ob[0], dby = oa[1] - ob[1], dbz = oa[2] - ob[2];
            // Normal from the cross of the a and b tangents.
            float cx = day * dbz - daz * dby, cy = daz * dbx - dax * dbz, cz = dax * dby - day * dbx;
            float l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
            // Degenerate, e.g. where a patch row collapses to one point like the tip of a nozzle
            // mouth or core cap.
            if (l < 1e-9f) {                                     // degenerate → nudge interior
                // Nudges 0.02 toward the patch interior in both parameters and retries there.
                float bb = b < 0.5 ? Math.min(1, b + 0.02f) : Math.max(0, b - 0.02f);
                float aa = a < 0.5 ? Math.min(1, a + 0.02f) : Math.max(0, a - 0.02f);
                if (bb != b || aa != a) {
                    s.at(Math.min(1, aa + e), bb, oa); s.at(Math.max(0, aa - e), bb, ob);
                    dax = oa[0] - ob[0]; day = oa[1] - ob[1]; daz = oa[2] - ob[2];
                    s.at(aa, Math.min(1, bb + e), oa); s.at(aa, Math.max(0, bb - e), ob);
                    dbx = oa[0] - ob[0]; dby = oa[1] - ob[1]; dbz = oa[2] - ob[2];
                    cx = day * dbz - daz * dby; cy = daz * dbx - dax * dbz; cz = dax * dby - day * dbx;
                    l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                }
                // Last resort: the outward hint itself.
                if (l < 1e-9f) { cx = o[9]; cy = o[10]; cz = o[11]; l = (float) Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-9f; }
            }
            cx /= l; cy /= l; cz /= l;
            // Orients the normal to agree with the hint, whichever way the patch's parameters run.
            if (cx * o[9] + cy * o[10] + cz * o[11] < 0) { cx = -cx; cy = -cy; cz = -cz; }
            n[0] = cx; n[1] = cy; n[2] = cz;
        }

        /** A grid patch of na × nb quads, wound so each quad faces along its vertex normals. */
        void face(Surf s, int na, int nb, int[] region, byte p) {
            // Vertices are laid out row by row, na + 1 per row.
            int base = nv;
            float[] o = new float[12], oa = new float[12], ob = new float[12], n = new float[3];
            // Each grid point costs one surface sample plus four or more for its normal.
            for (int j = 0; j <= nb; j++) {
                for (int i = 0; i <= na; i++) {
                    float a = i / (float) na, b = j / (float) nb;
                    s.at(a, b, o);
                    int id = vert();
                    x[id] = o[0]; y[id] = o[1]; z[id] = o[2];
                    // o[3] and o[4] are clamped to [0, 1] and mapped into the atlas slot, then
                    // normalized by ATLAS.
                    u[id] = (region[0] + clamp01(o[3]) * region[2]) / ATLAS;
                    v[id] = (region[1] + clamp01(o[4]) * region[3]) / ATLAS;
                    d[id] = o[5]; ax[id] = o[6]; ay[id] = o[7]; az[id] = o[8];
                    sg[id] = curSeg;
                    // The normal is computed before the next sample overwrites o.
                    normal(s, a, b, o, oa, ob, n);
                    nx[id] = n[0]; ny[id] = n[1]; nz[id] = n[2];
                }
            }
            // Patches share no vertices: seams are duplicated, and each patch's quads refer only
            // to its own grid.
            for (int j = 0; j < nb; j++) {
                for (int i = 0; i < na; i++) {
                    int c = cell();
                    // With na = 14, v01 = v00 + 15.
                    int v00 = base + j * (na + 1) + i, v10 = v00 + 1, v11 = v00 + 1 + (na + 1), v01 = v00 + (na + 1);
                    float e1x = x[v10] - x[v00], e1y = y[v10] - y[v00], e1z = z[v10] - z[v00];
                    float e2x = x[v01] - x[v00], e2y = y[v01] - y[v00], e2z = z[v01] - z[v00];
                    float cx = e1y * e2z - e1z * e2y, cy = e1z * e2x - e1x * e2z, cz = e1x * e2y - e1y * e2x;
                    float mx = nx[v00] + nx[v10] + nx[v11] + nx[v01], my = ny[v00] + ny[v10] + ny[v11] + ny[v01], mz = nz[v00] + nz[v10] + nz[v11] + nz[v01];
                    // Reverses the winding when the corner's face normal disagrees with the summed
                    // vertex normals.
                    boolean flip = cx * mx + cy * my + cz * mz < 0;
                    // If the corner at v00 is degenerate, the opposite triangle decides the
                    // winding instead.
                    if (cx * cx + cy * cy + cz * cz < 1e-12f) {            // degenerate corner → use the other triangle
                        float f1x = x[v11] - x[v10], f1y = y[v11] - y[v10], f1z = z[v11] - z[v10];
                        float f2x = x[v01] - x[v11], f2y = y[v01] - y[v11], f2z = z[v01] - z[v11];
                        float gx = f1y * f2z - f1z * f2y, gy = f1z * f2x - f1x * f2z, gz = f1x * f2y - f1y * f2x;
                        flip = gx * mx + gy * my + gz * mz < 0;
                    }
                    // Flipped quads keep v00 first and reverse the other three.
                    if (!flip) { q[c * 4] = v00; q[c * 4 + 1] = v10; q[c * 4 + 2] = v11; q[c * 4 + 3] = v01; }
                    else      { q[c * 4] = v00; q[c * 4 + 1] = v01; q[c * 4 + 2] = v11; q[c * 4 + 3] = v10; }
                    part[c] = p;
                }
            }
        }

        /**
         * Returns the builder's own Mesh; the builder is not reset.
         */
        Mesh done() {
            Mesh r = m;
            r.nv = nv;
            // Trims every array to its used length.
            r.x = Arrays.copyOf(x, nv); r.y = Arrays.copyOf(y, nv); r.z = Arrays.copyOf(z, nv);
            r.nx = Arrays.copyOf(nx, nv); r.ny = Arrays.copyOf(ny, nv); r.nz = Arrays.copyOf(nz, nv);
            r.u = Arrays.copyOf(u, nv); r.v = Arrays.copyOf(v, nv); r.d = Arrays.copyOf(d, nv);
            r.ax = Arrays.copyOf(ax, nv); r.ay = Arrays.copyOf(ay, nv); r.az = Arrays.copyOf(az, nv);
            r.nc = nc;
            r.q = Arrays.copyOf(q, nc * 4);
            r.part = Arrays.copyOf(part, nc);
            r.seg = Arrays.copyOf(sg, nv);
            // dMax starts at 0, so it is never negative.
            for (int i = 0; i < nv; i++) r.dMax = Math.max(r.dMax, r.d[i]);
            return r;
        }
    }

    /**
     * Maps a plate height fraction to an angle in degrees.
     */
    interface Edge { float at(float v); }

    // ==================== § fin mesh ====================

    /** Fin k: front, sides and back per segment, then the nozzle. */
    public static Mesh fin(int k) {
        // Each segment gets its own front, two side and back patches, so hingePoint can fold whole
        // segments.
        float h = finHeight(k);
        Builder b = new Builder("fin" + k);
        // Segment rows start and end on warped stations, so the boundaries land exactly on the
        // hinge heights.
        for (int seg = 0; seg < FIN_SEGS; seg++) {
            // finStationInv(0.25) ≈ 0.33; its warped station maps back to exactly a quarter of the
            // height.
            float s0 = finStationInv(seg / (float) FIN_SEGS), s1 = finStationInv((seg + 1) / (float) FIN_SEGS);
            // 48 / 4 = 12 rows per segment.
            final int st = FIN_STATIONS / FIN_SEGS;
            // Stamped on each vertex, so posed meshes keep their segment per vertex.
            b.curSeg = (byte) seg;
            // Front face.
            b.face((a, sl, o) -> {                                      // front
                float s = lerp(s0, s1, sl);
                float vv = finStation(s);
                float y = vv * h;
                float w = finHalfW(y, h), t = finHalfT(y, h), rc = Math.min(FIN_RC, Math.min(w, t));
                // a runs across from −1 to 1.
                float aa = 2f * a - 1f;
                // The front stops at w − rc; the rounded corners belong to the side walls.
                float x = aa * (w - rc);
                float an = w > 0.0001f ? x / w : 0;
                o[0] = x + spineX(k, y);
                o[1] = y;
                // Thickness plus lip plus capsules plus the spine bow; the lip uses |x| and the
                // capsules the normalized an.
                o[2] = t + finLip(Math.abs(x), w) + finCaps(an, vv) + spineZ(k, y);
                o[3] = (an + 1f) * 0.5f;
                o[4] = vv;
                finCommon(k, y, 0, 0, 1, o);
            }, FIN_ACROSS, st, R_FIN_FRONT, P_FIN_FRONT);
            // Side walls at +x and −x.
            for (int side = 0; side < 2; side++) {                      // sides
                float sg = side == 0 ? 1f : -1f;
                // c runs around each wall from front to back.
                b.face((c, sl, o) -> {
                    float vv = finStation(lerp(s0, s1, sl));
                    float y = vv * h;
                    // Hint points sideways to that wall's side.
                    sidePoint(k, y, sg, c, o);
                    o[3] = c;
                    o[4] = vv;
                    finCommon(k, y, sg, 0, 0, o);
                }, FIN_SIDE_CELLS, st, R_FIN_SIDE, P_FIN_SIDE);
            }
            // Back face.
            b.face((a, sl, o) -> {                                      // back, with a shallow central groove
                float vv = finStation(lerp(s0, s1, sl));
                float y = vv * h;
                float w = finHalfW(y, h), t = finHalfT(y, h), rc = Math.min(FIN_RC, Math.min(w, t));
                // a runs the other way here, so U also reverses; face fixes the winding from the
                // normals.
                float aa = 1f - 2f * a;
                float x = aa * (w - rc);
                float an = w > 0.0001f ? x / w : 0;
                o[0] = x + spineX(k, y);
                o[1] = y;
                // Groove up to 0.06 deep at the centre, fading to none at |an| = FIN_FRAME.
                o[2] = -t + spineZ(k, y) - 0.06f * smooth(1f - Math.abs(an) / FIN_FRAME);
                o[3] = (1f - an) * 0.5f;
                o[4] = vv;
                finCommon(k, y, 0, 0, -1, o);
            }, FIN_BACK_CELLS, st, R_FIN_BACK, P_FIN_BACK);
        }
        // The nozzle lies below 14% of the height, inside the bottom segment, so it folds with
        // segment 0.
        b.curSeg = 0;
        // Nozzle bell.
        b.face((a, s, o) -> {                                           // nozzle bell
            double lam = a * 2 * Math.PI;
            float y = lerp(NOZ_TOP * h, NOZ_MOUTH * h, s);
            // Radius grows with s², so the bell flares toward the mouth.
            float r = lerp(NOZ_R0, NOZ_R1, s * s);
            float cx = spineX(k, y), cz = nozzleZ(k, y);
            o[0] = cx + r * (float) Math.cos(lam);
            o[1] = y;
            o[2] = cz + r * (float) Math.sin(lam);
            o[3] = a;
            o[4] = s * 0.75f;
            finCommon(k, y, (float) Math.cos(lam), 0, (float) Math.sin(lam), o);
        }, 12, 4, R_NOZZLE, P_NOZZLE);
        // Nozzle mouth: a cap closing from the rim to the centre, lifted 0.12 into the bell.
        b.face((a, s, o) -> {                                           // nozzle mouth
            double lam = a * 2 * Math.PI;
            float y = NOZ_MOUTH * h + 0.12f * s;
            // Starts just inside the bell's rim (92%) and shrinks to a point, where face's normal
            // falls back to the down hint.
            float r = NOZ_R1 * (1f - s) * 0.92f;
            float cx = spineX(k, y), cz = nozzleZ(k, NOZ_MOUTH * h);
            o[0] = cx + r * (float) Math.cos(lam);
            o[1] = y;
            o[2] = cz + r * (float) Math.sin(lam);
            o[3] = a;
            o[4] = 0.75f + 0.25f * s;
            finCommon(k, y, 0, -1, 0, o);
        }, 12, 2, R_NOZZLE, P_NOZZLE);
        return b.done();
    }

    /** A point around the fin's side wall: front corner, flat side, back corner (c from 0 to 1). */
    static void sidePoint(int k, float y, float sg, float c, float[] o) {
        // c is arc length along the wall: front corner arc, flat side, back corner arc.
        float h = finHeight(k);
        float w = finHalfW(y, h), t = finHalfT(y, h), rc = Math.min(FIN_RC, Math.min(w, t));
        // zf is where the front corner arc starts, matching the front face's edge at x = w − rc
        // including its lip; zb is the back corner's start.
        float lip = finLip(w - rc, w), zf = t + lip - rc, zb = -(t - rc);
        // Each quarter arc has length π/2 × rc.
        float arc = 1.5707964f * rc, flat = Math.max(0, zf - zb);
        // Example t = 0.55, rc = 0.3: zf = 0.43, zb = −0.25, flat = 0.68, len ≈ 1.62.
        float len = 2 * arc + flat, sp = c * len;
        float lx, lz;
        // The first arc goes from the front face edge (x = w − rc) out to the flat side (x = w);
        // the last goes from the flat side back in to the back face at z = −t.
        if (sp <= arc && arc > 0) { double an = 0.5 * Math.PI * (1.0 - sp / arc); lx = (w - rc) + rc * (float) Math.cos(an); lz = zf + rc * (float) Math.sin(an); }
        else if (sp <= arc + flat) { lx = w; lz = zf - (sp - arc); }
        else { double an = -0.5 * Math.PI * Math.min(1.0, arc > 0 ? (sp - arc - flat) / arc : 1.0); lx = (w - rc) + rc * (float) Math.cos(an); lz = zb + rc * (float) Math.sin(an); }
        o[0] = sg * lx + spineX(k, y); o[1] = y; o[2] = lz + spineZ(k, y);
    }

    /**
     * Fills the shared fin channels: d is the distance down from the tip (0 at the tip), the axis
     * point lies on the spine at the same height, and the hint is passed through.
     */
    static void finCommon(int k, float y, float hx, float hy, float hz, float[] o) {
        float h = finHeight(k);
        o[5] = h - y;             o[6] = spineX(k, y); o[7] = y; o[8] = spineZ(k, y);
        o[9] = hx; o[10] = hy; o[11] = hz;
    }

    // ==================== § fist flow ====================

    static void flowBezier(float b, float[] p, float[] t) {
        // Cubic Bezier with tangent from its derivative.
        float[][] c = FLOW_PATH;
        float ib = 1 - b;
        // Bernstein weights.
        float k0 = ib * ib * ib, k1 = 3 * ib * ib * b, k2 = 3 * ib * b * b, k3 = b * b * b;
        // Derivative weights; the tangent is left unnormalized, and at b = 0 it equals 3 × (c1 −
        // c0).
        float d0 = -3 * ib * ib, d1 = 3 * ib * ib - 6 * ib * b, d2 = 6 * ib * b - 3 * b * b, d3 = 3 * b * b;
        for (int i = 0; i < 3; i++) {
            p[i] = k0 * c[0][i] + k1 * c[1][i] + k2 * c[2][i] + k3 * c[3][i];
            t[i] = d0 * c[0][i] + d1 * c[1][i] + d2 * c[2][i] + d3 * c[3][i];
        }
    }

    /** Arc length along the flow curve up to parameter b (sampled table, built on first use). */
    public static float flowLengthAt(float b) {
        // Built on the first call with no locking.
        if (flowLen == null) {
            float[] l = new float[FLOW_SAMPLES + 1];
            float[] p = new float[3], q = new float[3], t = new float[3];
            flowBezier(0, q, t);
            // Sums 64 chord lengths as an approximation of arc length.
            for (int i = 1; i <= FLOW_SAMPLES; i++) {
                flowBezier(i / (float) FLOW_SAMPLES, p, t);
                float dx = p[0] - q[0], dy = p[1] - q[1], dz = p[2] - q[2];
                l[i] = l[i - 1] + (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
                q[0] = p[0]; q[1] = p[1]; q[2] = p[2];
            }
            flowLen = l;
        }
        // b is clamped to [0, 1].
        float f = Math.max(0, Math.min(1, b)) * FLOW_SAMPLES;
        // Clamping i keeps i + 1 in the table; b = 0.5 reads entry 32 exactly.
        int i = Math.min(FLOW_SAMPLES - 1, (int) f);
        return lerp(flowLen[i], flowLen[i + 1], f - i);
    }

    /**
     * Total length of the curve.
     */
    public static float flowLength() { return flowLengthAt(1f); }

    /**
     * Eases from 2.2 at the start to 7.0 at the end, with a ±6% wobble from sin(17b).
     */
    static float flowWidth(float b) {
        return lerp(FLOW_W0, FLOW_W1, smooth(b)) * (1f + 0.06f * (float) Math.sin(b * 17f));
    }

    /** The flow ribbon for one side (1 = right, otherwise left). */
    public static Mesh flow(int side) {
        // Side 1 keeps the right-hand path; anything else mirrors it to the left.
        float o = side == 1 ? 1f : -1f;
        Builder b = new Builder("flow" + side);
        // Top and bottom get six quads across, the two thin edges one; all four get 32 along.
        for (int f = 0; f < 4; f++) {
            int face = f;
            // face must be captured as an effectively final copy of the loop index.
            b.face((a, s, out) -> flowSurf(o, face, a, s, out), face < 2 ? 6 : 1, 32, R_FLOW, P_FLOW);
        }
        return b.done();
    }

    /** Faces 0/1: top and bottom of the ribbon; 2/3: its two edges. */
    static void flowSurf(float o, int face, float a, float s, float[] out) {
        float[] p = new float[3], t = new float[3];
        // The point and tangent are mirrored in x for the left ribbon.
        flowBezier(s, p, t);
        p[0] *= o;
        t[0] *= o;
        float tl = (float) Math.sqrt(t[0] * t[0] + t[1] * t[1] + t[2] * t[2]) + 1e-9f;
        t[0] /= tl; t[1] /= tl; t[2] /= tl;
        // Width direction is world up with the tangent's component removed; it breaks down if the
        // tangent is vertical.
        float wx = -t[1] * t[0], wy = 1 - t[1] * t[1], wz = -t[1] * t[2];
        float wl = (float) Math.sqrt(wx * wx + wy * wy + wz * wz) + 1e-9f;
        wx /= wl; wy /= wl; wz /= wl;
        // Thickness direction is tangent × width.
        float nx = t[1] * wz - t[2] * wy, ny = t[2] * wx - t[0] * wz, nz = t[0] * wy - t[1] * wx;
        // Half-width from flowWidth and a fixed half-thickness of 0.18.
        float w = flowWidth(s) * 0.5f, th = 0.18f;
        float across, off, hx, hy, hz, u;
        switch (face) {
            case 0:
                across = (2f * a - 1f) * w; off = th;
                hx = nx; hy = ny; hz = nz;
                u = a;
                break;
            // The bottom reverses across and U so its texture reads the same way from its own
            // side.
            case 1:
                across = (1f - 2f * a) * w; off = -th;
                hx = -nx; hy = -ny; hz = -nz;
                u = 1f - a;
                break;
            // Edge faces sit at ±w and run across the thickness.
            case 2:
                across = w; off = (2f * a - 1f) * th;
                hx = wx; hy = wy; hz = wz;
                u = 1f;
                break;
            default:
                across = -w; off = (1f - 2f * a) * th;
                hx = -wx; hy = -wy; hz = -wz;
                u = 0;
                break;
        }
        out[0] = p[0] + wx * across + nx * off;
        out[1] = p[1] + wy * across + ny * off;
        out[2] = p[2] + wz * across + nz * off;
        out[3] = u;
        out[4] = s;
        // d is arc length along the ribbon, comparable to flowFront.
        out[5] = flowLengthAt(s);
        // The axis channels carry the thickness direction here, not a point.
        out[6] = nx; out[7] = ny; out[8] = nz;
        out[9] = hx; out[10] = hy; out[11] = hz;
    }

    // ==================== § gauntlet mesh ====================

    public static Mesh gauntlet(boolean left) {
        // Default resolution, no plates.
        return gauntlet(left, G_AROUND, G_ALONG, false);
    }

    /**
     * Builds the right-hand gauntlet and mirrors it for the left.
     */
    public static Mesh gauntlet(boolean left, int around, int along, boolean plates) {
        // Ensures the rim table exists.
        gRims();
        Builder b = new Builder(left ? "gauntlet_l" : "gauntlet_r");
        float[] pp = new float[3], nn = new float[3], mm = new float[3];
        // Outer shell.
        b.face((a, s, o) -> {                                           // outer shell, up to the mouth rim
            double phi = a * 2 * Math.PI;
            // s = 0 is the mouth rim and s = 1 the bottom, so the shell is cut exactly along the
            // rim at every angle.
            float sr = (float) rimAt(phi) * (1f - s);
            gSurf(phi, sr, pp);
            o[0] = pp[0]; o[1] = pp[1]; o[2] = pp[2];
            o[3] = a;
            o[4] = s;
            gCommon(pp, o);
            gFrame(phi, Math.min(sr, 0.995f), nn, mm);
            o[9] = nn[0]; o[10] = nn[1]; o[11] = nn[2];
        }, around, along, R_SHELL, P_SHELL);
        // Rolled lip.
        b.face((a, s, o) -> {                                           // rolled lip over the rim
            double phi = a * 2 * Math.PI;
            float sr = (float) rimAt(phi);
            gSurf(phi, sr, pp);
            gFrame(phi, Math.min(sr, 0.995f), nn, mm);
            // Half turn from the outer surface over the rim toward the inside.
            double an = s * Math.PI;
            float r = 0.16f;
            float ca = (float) Math.cos(an), sa = (float) Math.sin(an);
            for (int i = 0; i < 3; i++) {
                // At an = 0 this is the shell point; at an = π it is 2r = 0.32 inward, exactly
                // where the inner shell starts.
                o[i] = pp[i] - nn[i] * r + r * (ca * nn[i] + sa * mm[i]);
                o[9 + i] = ca * nn[i] + sa * mm[i];
            }
            o[3] = a;
            o[4] = s;
            gCommon(pp, o);
        }, around, 6, R_LIP, P_LIP);
        // Inner shell.
        b.face((a, s, o) -> {                                           // inner shell, offset inward
            double phi = a * 2 * Math.PI;
            // Covers only from the rim down to 38% of the rim's height fraction, the part seen
            // through the mouth.
            float sr = (float) rimAt(phi) * (1f - 0.62f * s);
            gSurf(phi, sr, pp);
            gFrame(phi, Math.min(sr, 0.995f), nn, mm);
            for (int i = 0; i < 3; i++) {
                // Offset inward by the shell thickness, with the hint reversed.
                o[i] = pp[i] - nn[i] * G_THICK;
                o[9 + i] = -nn[i];
            }
            o[3] = a;
            o[4] = s;
            gCommon(pp, o);
        }, around, 6, R_SHELL_IN, P_SHELL_IN);
        // Barrel.
        b.face((a, s, o) -> {                                           // barrel with ribs
            double lam = a * 2 * Math.PI;
            float yy = lerp(BARREL_Y0, 9.45f, s);
            // sin² is 0 at every quarter of s, so the radius narrows by up to 8% midway between,
            // giving four ribs.
            float r = BARREL_R * (1f - 0.08f * (float) Math.sin(s * Math.PI * 4.0)
                    * (float) Math.sin(s * Math.PI * 4.0));
            o[0] = G_CX + r * (float) Math.cos(lam);
            o[1] = yy;
            o[2] = CORE_Z + r * (float) Math.sin(lam);
            o[3] = a;
            o[4] = s;
            o[5] = Math.max(0, yy - G_Y0);
            o[6] = G_CX;
            o[7] = yy;
            o[8] = CORE_Z;
            o[9] = (float) Math.cos(lam);
            o[10] = 0;
            o[11] = (float) Math.sin(lam);
        }, 24, 6, R_BARREL, P_BARREL);
        // Core ring.
        b.face((a, s, o) -> {                                           // core ring
            double lam = a * 2 * Math.PI;
            // First 40% flares from the barrel radius out to the ring, the rest turns in to the
            // core radius.
            float r = s < 0.4f ? lerp(BARREL_R, CORE_RING, s / 0.4f) : lerp(CORE_RING, CORE_R, (s - 0.4f) / 0.6f);
            float yy = s < 0.4f ? 9.45f + 0.1f * (s / 0.4f)
                    : 9.55f + 0.12f * (float) Math.sin((s - 0.4f) / 0.6f * Math.PI);
            o[0] = G_CX + r * (float) Math.cos(lam);
            o[1] = yy;
            o[2] = CORE_Z + r * (float) Math.sin(lam);
            o[3] = a;
            o[4] = s * 0.5f;
            o[5] = 7.3f;
            o[6] = G_CX;
            o[7] = CORE_Y;
            o[8] = CORE_Z;
            // Hints lean mostly upward, more so on the inner part.
            o[9] = (float) Math.cos(lam) * (s < 0.4f ? 0.8f : 0.25f);
            o[10] = 1f;
            o[11] = (float) Math.sin(lam) * (s < 0.4f ? 0.8f : 0.25f);
        }, 24, 5, R_CORE, P_CORE_RING);
        // Core cap: a disc closing the ring, rising 0.1 to its centre.
        b.face((a, s, o) -> {                                           // core cap
            double lam = a * 2 * Math.PI;
            float r = CORE_R * (1f - s);
            o[0] = G_CX + r * (float) Math.cos(lam);
            o[1] = 9.56f + 0.1f * s;
            o[2] = CORE_Z + r * (float) Math.sin(lam);
            o[3] = a;
            o[4] = 0.5f + s * 0.5f;
            o[5] = 7.4000006f;
            o[6] = G_CX;
            o[7] = CORE_Y;
            o[8] = CORE_Z;
            o[9] = 0;
            o[10] = 1f;
            o[11] = 0;
        }, 24, 3, R_CORE, P_CORE);
        // Mechanics, fist inlay and optional plates go into the same builder, so they share one
        // mesh and mirror together.
        mech(b);
        fistGold(b);
        if (plates) plates(b);
        Mesh m = b.done();
        // Mirroring runs after done, directly on the finished mesh.
        if (left) mirror(m);
        return m;
    }

    /** Half-angle (degrees) of the central plate strip at height fraction v. */
    public static float sweep(float v) { return 24f + 46f * v; }

    /**
     * Each row of PLATE_SET holds a height range and a kind: 0 is the central strip, 1 the side
     * strips out to 87.8 degrees, 2 the strips from 92.2 to 109.8.
     */
    static void plates(Builder b) {
        for (float[] ps : PLATE_SET) {
            int kind = (int) ps[2];
            // Only the shared boundary at 0.6 gets the vertical gap, so plates above and below it
            // do not touch; the comparison works because both sides are the same float literal.
            float v0 = ps[0] + (ps[0] == 0.6f ? PLATE_GAP_V : 0);
            float v1 = ps[1] - (ps[1] == 0.6f ? PLATE_GAP_V : 0);
            // The central strip's edges follow sweep, inset by PLATE_GAP degrees.
            if (kind == 0) {
                plate(b, v0, v1, v -> -sweep(v) + PLATE_GAP, v -> sweep(v) - PLATE_GAP, 15f, 14);
            } else {
                // Kinds 1 and 2 get one plate per side, sg = −1 and +1.
                for (int sg = -1; sg <= 1; sg += 2) {
                    float s = sg;
                    if (kind == 1) {
                        // Side strips start PLATE_GAP beyond the central strip's edge.
                        plate(b, v0, v1, s > 0 ? (v -> sweep(v) + PLATE_GAP) : v -> -87.8f,
                                s > 0 ? (v -> 87.8f) : v -> -sweep(v) - PLATE_GAP, 80f * s, 7);
                    } else {
                        // Kind 2 strips have fixed edges on each side.
                        plate(b, v0, v1, s > 0 ? (v -> 92.2f) : v -> -109.8f, s > 0 ? (v -> 109.8f) : v -> -92.2f,
                                100f * s, 4);
                    }
                }
            }
        }
    }

    /** A raised plate between angle edges lo/hi (degrees) and heights v0..v1, with bevelled sides. */
    static void plate(Builder b, float v0, float v1, Edge lo, Edge hi, float texPhi, int across) {
        // A negative angle is wrapped into one turn before becoming U.
        float tu = (texPhi < 0 ? texPhi + 360f : texPhi) / 360f;
        // The top face is inset in height by PLATE_BEVEL_V at both ends.
        float tv0 = v0 + PLATE_BEVEL_V, tv1 = v1 - PLATE_BEVEL_V;
        float[] p = new float[3], n = new float[3], q = new float[3], m = new float[3];
        // About 30 rows per unit of height, at least 4: a 0.33 to 0.6 plate gets 8.
        int along = Math.max(4, Math.round((v1 - v0) * 30f));
        b.face((a, s, o) -> {
            float v = lerp(tv0, tv1, s);
            // The top face is inset PLATE_BEVEL degrees from both edges and lifted PLATE_H off the
            // shell.
            float phi = lerp(lo.at(v) + PLATE_BEVEL, hi.at(v) - PLATE_BEVEL, a);
            shellPoint(phi, v, PLATE_H, p, n);
            plateOut(p, n, Math.abs(phi) / 360f, v, o);
        }, across, along, R_SHELL, P_SHELL);
        // Bevels along the low and high angle edges.
        for (int side = 0; side < 2; side++) {
            boolean high = side == 1;
            b.face((t, c, o) -> {
                float vt1 = lerp(tv0, tv1, t);
                float vb1 = lerp(v0, v1, t);
                float pt = high ? hi.at(vt1) - PLATE_BEVEL : lo.at(vt1) + PLATE_BEVEL;
                float pb = high ? hi.at(vb1) : lo.at(vb1);
                chamfer(pt, vt1, pb, vb1, c, p, n, q, m, tu, o);
            }, along, 1, R_SHELL, P_SHELL);
        }
        // Bevels across the two height ends.
        for (int end = 0; end < 2; end++) {
            float vt = end == 0 ? tv0 : tv1;
            float vb = end == 0 ? v0 : v1;
            b.face((t, c, o) -> {
                float pt = lerp(lo.at(vt) + PLATE_BEVEL, hi.at(vt) - PLATE_BEVEL, t);
                float pb = lerp(lo.at(vb), hi.at(vb), t);
                chamfer(pt, vt, pb, vb, c, p, n, q, m, tu, o);
            }, across, 1, R_SHELL, P_SHELL);
        }
    }

    /**
     * Blends from the inset top edge (c = 0) to the base edge just off the shell (c = 1).
     */
    static void chamfer(float pt, float vt, float pb, float vb, float c, float[] p, float[] n, float[] q, float[] m,
                        float tu, float[] o) {
        shellPoint(pt, vt, PLATE_H, p, n);
        shellPoint(pb, vb, 0.01f, q, m);
        for (int i = 0; i < 3; i++) o[i] = p[i] + (q[i] - p[i]) * c;
        o[3] = tu;
        o[4] = vt + (vb - vt) * c;
        // The position is written first, since gCommon reads o[1].
        gCommon(o, o);
        // Hint is the edge direction tilted outward by 0.55 of the mean normal, so the bevel faces
        // outward.
        for (int i = 0; i < 3; i++) o[9 + i] = q[i] - p[i] + (n[i] + m[i]) * 0.5f * 0.55f;
    }

    /**
     * Copies the point and normal into the Surf output with plate UVs.
     */
    static void plateOut(float[] p, float[] n, float tu, float v, float[] o) {
        o[0] = p[0]; o[1] = p[1]; o[2] = p[2];
        o[3] = tu;
        o[4] = v;
        gCommon(p, o);
        o[9] = n[0]; o[10] = n[1]; o[11] = n[2];
    }

    /** Shell point at angle phiDeg and height fraction v, lifted along the normal. */
    static void shellPoint(float phiDeg, float v, float lift, float[] p, float[] n) {
        // v is measured down from the rim like the shell's own s; negative degrees work because
        // rimAt wraps.
        double phi = Math.toRadians(phiDeg);
        // v = 0 is the rim and v = 1 the bottom.
        float sr = (float) rimAt(phi) * (1f - v);
        gSurf(phi, sr, p);
        float[] mm = new float[3];
        gFrame(phi, Math.min(sr, 0.995f), n, mm);
        // Lifts the point along the outward normal.
        p[0] += n[0] * lift; p[1] += n[1] * lift; p[2] += n[2] * lift;
    }

    /**
     * d is the height above the shell base, and the axis point lies on the shell axis at the
     * point's height.
     */
    static void gCommon(float[] p, float[] o) {
        o[5] = Math.max(0, p[1] - G_Y0);
        o[6] = G_CX;
        o[7] = p[1];
        o[8] = 0;
    }

    /** Gold fist inlay: a band across the shell top with four tapering fingers. */
    static void fistGold(Builder b) {
        // Top height of the inlay, 0.08 above FIST_Y, where the walls end.
        final float yt = 8.53f;
        // Top of the band across the shell.
        b.face((a, s, o) -> fistOut(lerp(FIST_X0, FIST_X1, a), yt, lerp(FIST_Z0, FIST_BAND, s), a, s * 0.2f, 0, 1,
                0, o), 12, 2, R_FIST, P_FIST);
        // Front and back walls of the band.
        for (int w = 0; w < 2; w++) {
            float z = w == 0 ? FIST_Z0 : FIST_BAND;
            float nz = w == 0 ? -1f : 1f;
            b.face((a, c, o) -> fistOut(lerp(FIST_X0, FIST_X1, a), lerp(yt, FIST_Y, c), z, a, 0.6f + 0.3f * c, 0,
                    0, nz, o), 12, 1, R_FIST, P_FIST);
        }
        // End walls of the band.
        for (int w = 0; w < 2; w++) {
            float x = w == 0 ? FIST_X0 : FIST_X1;
            float nx = w == 0 ? -1f : 1f;
            b.face((s, c, o) -> fistOut(x, lerp(yt, FIST_Y, c), lerp(FIST_Z0, FIST_BAND, s), s, 0.6f + 0.3f * c, nx, 0,
                    0, o), 2, 1, R_FIST, P_FIST);
        }
        // One tapering finger per centre, reaching from the band out to FIST_Z1.
        for (float cx : FIST_CX) {
            b.face((a, t, o) -> {
                float hw = fistHalfW(t);
                float e = 2f * a - 1f;
                // The finger top is crowned 0.02 along its middle.
                fistOut(cx + e * hw, yt + 0.02f * (1f - Math.abs(e)), lerp(FIST_BAND, FIST_Z1, t), a, 0.2f + 0.28f * t,
                        0, 1, 0, o);
            }, 4, 8, R_FIST, P_FIST);
            for (int w = 0; w < 2; w++) {
                float sg = w == 0 ? -1f : 1f;
                // Finger side walls, their hints tilted slightly toward +z.
                b.face((t, c, o) -> fistOut(cx + sg * fistHalfW(t), lerp(yt, FIST_Y, c), lerp(FIST_BAND, FIST_Z1, t), t,
                        0.6f + 0.3f * c, sg, 0, 0.15f, o), 8, 1, R_FIST, P_FIST);
            }
        }
    }

    /** Mechanics around the barrel: collars, rings, housing, struts and corner boxes. */
    static void mech(Builder b) {
        // Everything centres on the barrel axis.
        final float cx = G_CX, cz = CORE_Z;
        // Upper collar, closed underneath by an annulus.
        tube(b, cx, cz, 9.05f, 9.42f, 0.88f, 24, R_COLLAR, 0.5f, 1f);
        disc(b, cx, cz, 9.05f, 0.7f, 0.88f, -1f, R_MECH);
        tube(b, cx, cz, 8.5f, 8.92f, 0.84f, 24, R_COLLAR, 0, 0.5f);
        disc(b, cx, cz, 8.92f, 0.7f, 0.84f, 1f, R_MECH);
        disc(b, cx, cz, 8.5f, 0.7f, 0.84f, -1f, R_MECH);
        // Five thin rings 0.18 apart, from y = 7.6 to 8.32, each with top and bottom annuli.
        for (int i = 0; i < 5; i++) {
            float y = 7.6f + 0.18f * i;
            tube(b, cx, cz, y - 0.03f, y + 0.03f, 0.86f, 24, R_MECH, 0, 0.1f);
            disc(b, cx, cz, y + 0.03f, 0.7f, 0.86f, 1f, R_MECH);
            disc(b, cx, cz, y - 0.03f, 0.7f, 0.86f, -1f, R_MECH);
        }
        // Half-cylinder housing over the front of the barrel (angles 0 to π), squashed to 0.8 in
        // depth.
        b.face((a, s, o) -> {
            double th = a * Math.PI;
            float c = (float) Math.cos(th), sn = (float) Math.sin(th);
            // Centred 0.15 further along +z than the core.
            mechOut(cx + 0.95f * c, lerp(6.9f, 8.5f, s), 2.8000002f + 0.95f * sn * 0.8f, a, s, c, 0, sn, cx,
                    cz, o);
        }, 12, 6, R_MECH, P_BARREL);
        // One strut each side of the barrel: thick up to 8.45, thin above.
        for (int sd = -1; sd <= 1; sd += 2) {
            tube(b, cx + sd * 0.98f, 2.45f, 7.1f, 8.45f, 0.11f, 8, R_MECH, 0, 0.5f);
            tube(b, cx + sd * 0.98f, 2.45f, 8.45f, 9.05f, 0.055f, 6, R_MECH, 0.5f, 1f);
        }
        // Four boxes at 45, 135, 225 and 315 degrees, 0.93 from the axis and facing outward.
        for (int k = 0; k < 4; k++) {
            double ang = Math.toRadians(45.0 + 90.0 * k);
            box(b, cx + 0.93f * (float) Math.cos(ang), cz + 0.93f * (float) Math.sin(ang), 8.95f, 9.5f,
                    (float) Math.cos(ang), (float) Math.sin(ang), 0.12f, 0.16f);
        }
    }

    /**
     * An open cylinder one row tall, its hints radial.
     */
    static void tube(Builder b, float x, float z, float y0, float y1, float r, int around, int[] region, float v0,
                     float v1) {
        b.face((a, s, o) -> {
            double lam = a * 2 * Math.PI;
            float c = (float) Math.cos(lam), sn = (float) Math.sin(lam);
            mechOut(x + r * c, lerp(y0, y1, s), z + r * sn, a, lerp(v0, v1, s), c, 0, sn, x, z, o);
        }, around, 1, region, P_BARREL);
    }

    /**
     * A flat annulus between radii r0 and r1, its hint ±y given by ny.
     */
    static void disc(Builder b, float x, float z, float y, float r0, float r1, float ny, int[] region) {
        b.face((a, s, o) -> {
            double lam = a * 2 * Math.PI;
            float r = lerp(r0, r1, s);
            float c = (float) Math.cos(lam), sn = (float) Math.sin(lam);
            mechOut(x + r * c, y, z + r * sn, a, 0.3f + 0.2f * s, 0, ny, 0, x, z, o);
        }, 24, 1, region, P_BARREL);
    }

    /** A box of half-extents hr (along o) and ht (across), from y0 to y1. */
    static void box(Builder b, float x, float z, float y0, float y1, float ox, float oz, float hr, float ht) {
        // Tangent direction in the xz plane, perpendicular to the outward direction.
        float tx = -oz, tz = ox;
        // Faces 0/1 are outer and inner, 2/3 the sides, 4/5 the top and bottom.
        for (int f = 0; f < 6; f++) {
            int face = f;
            b.face((a, s, o) -> {
                float e = 2f * a - 1f, g = 2f * s - 1f;
                float r, t, y, hx, hy, hz;
                // Outer and inner faces at ±hr along the outward direction.
                if (face < 2) {
                    float sg = face == 0 ? 1f : -1f;
                    r = sg * hr; t = e * ht; y = lerp(y0, y1, s);
                    hx = sg * ox; hy = 0; hz = sg * oz;
                } else if (face < 4) {
                    float sg = face == 2 ? 1f : -1f;
                    r = e * hr; t = sg * ht; y = lerp(y0, y1, s);
                    hx = sg * tx; hy = 0; hz = sg * tz;
                } else {
                    float sg = face == 4 ? 1f : -1f;
                    r = e * hr; t = g * ht; y = sg > 0 ? y1 : y0;
                    hx = 0; hy = sg; hz = 0;
                }
                // Maps local (r, t, y) to body coordinates through the box's outward and tangent
                // directions.
                mechOut(x + ox * r + tx * t, y, z + oz * r + tz * t, a, 0.55f + 0.4f * s, hx, hy, hz, x, z, o);
            }, 1, 1, R_MECH, P_BARREL);
        }
    }

    /**
     * Fills the Surf output for mechanical parts; the axis point is the given centre at the
     * point's height.
     */
    static void mechOut(float x, float y, float z, float u, float v, float hx, float hy, float hz, float axX, float axZ,
                        float[] o) {
        o[0] = x; o[1] = y; o[2] = z;
        o[3] = u; o[4] = v;
        o[5] = Math.max(0, y - G_Y0);
        o[6] = axX; o[7] = y; o[8] = axZ;
        o[9] = hx; o[10] = hy; o[11] = hz;
    }

    /**
     * Tapers to 0 at the tip; at t = 0.5 it is 0.42 × 0.392 ≈ 0.165.
     */
    static float fistHalfW(float t) {
        return FIST_HW * (float) Math.pow(Math.max(0, 1f - t), 1.35f);
    }

    /**
     * Fills the Surf output for the inlay, with the same d and axis channels as the shell.
     */
    static void fistOut(float x, float y, float z, float u, float v, float hx, float hy, float hz, float[] o) {
        o[0] = x; o[1] = y; o[2] = z;
        o[3] = u; o[4] = v;
        o[5] = Math.max(0, y - G_Y0);
        o[6] = G_CX; o[7] = y; o[8] = 0;
        o[9] = hx; o[10] = hy; o[11] = hz;
    }

    /**
     * 0.55 at v = 0, rising linearly to 1 at v = 0.5 and flat after.
     */
    public static float patK(float v) {
        return 0.55f + 0.45f * Math.min(1f, v / 0.5f);
    }

    /** Mirrors a mesh in X and flips the quad winding. */
    static void mirror(Mesh m) {
        // Negates x in position, normal and axis point; the other channels are unchanged.
        for (int i = 0; i < m.nv; i++) { m.x[i] = -m.x[i]; m.nx[i] = -m.nx[i]; m.ax[i] = -m.ax[i]; }
        // Mirroring flips handedness, so swapping the second and fourth index restores outward
        // winding.
        for (int c = 0; c < m.nc; c++) { int t = m.q[c * 4 + 1]; m.q[c * 4 + 1] = m.q[c * 4 + 3]; m.q[c * 4 + 3] = t; }
    }

    /**
     * The vector must be nonzero; only nonzero constants are passed.
     */
    static float[] norm(float x, float y, float z) { float l = (float) Math.sqrt(x * x + y * y + z * z); return new float[] { x / l, y / l, z / l }; }

    /** Diffuse (out[0]), specular (out[1]) and rim (out[2]) for a point and normal seen from the origin. */
    public static void fpLight(float px, float py, float pz, float nx, float ny, float nz, float[] out) {
        // The eye is at the origin, so the view vector is the negated, normalized point.
        float il = (float) (1.0 / Math.sqrt(px * px + py * py + pz * pz + 1e-12));
        // View direction from the point toward the eye.
        float vx = -px * il, vy = -py * il, vz = -pz * il;
        float nv = nx * vx + ny * vy + nz * vz;
        // Two-sided lighting: a normal facing away is flipped toward the viewer.
        if (nv < 0) { nx = -nx; ny = -ny; nz = -nz; nv = -nv; }
        float[] kd = FP_KEY_DIR, fd = FP_FILL_DIR;
        float k = nx * kd[0] + ny * kd[1] + nz * kd[2], f = nx * fd[0] + ny * fd[1] + nz * fd[2];
        // Wrapped key light: k = −0.25 gives 0 and k = 1 gives 1; the fill is plain Lambert.
        out[0] = FP_AMB + FP_KEY * Math.max(0, (k + FP_WRAP) / (1 + FP_WRAP)) + FP_FILL * Math.max(0, f);
        // Blinn half vector between the key direction and the view.
        float hx = kd[0] + vx, hy = kd[1] + vy, hz = kd[2] + vz;
        float hl = (float) (1.0 / Math.sqrt(hx * hx + hy * hy + hz * hz + 1e-12));
        float nh = Math.max(0, (nx * hx + ny * hy + nz * hz) * hl), n8 = nh * nh;
        // Repeated squaring: n8 = nh^8 and n48 = nh^48; nh = 0.9 gives 0.43 and about 0.0064.
        n8 *= n8; n8 *= n8; float n48 = n8 * n8 * n8; n48 *= n48;
        out[1] = FP_GLOSS * n48 + FP_SHEEN * n8;
        // Rim term (1 − n·v)^3, scaled by FP_RIM.
        float r = 1 - Math.min(1, nv); out[2] = FP_RIM * r * r * r;
    }

    // ==================== § shared math helpers ====================

    /** Stable hash of two ints in [0, 1). */
    public static float hash(int a, int b) {
        // The ints widen to long before the 64-bit multiplies, then xor-shift mixing follows.
        long h = a * -7046029254386353131L + b * -4417276706812531889L;
        // Mixing steps spread input bits across the whole word.
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        // Top 24 bits over 2^24 give a value in [0, 1); equal inputs always give equal results.
        return (h >>> 40) / 16777216f;
    }

    /** 1-D value noise with smoothstep interpolation. */
    public static float noise1(float x, int seed) {
        // floor keeps negative x on the correct lattice cell.
        int i = (int) Math.floor(x);
        // Hashed values at the two neighbouring integers, blended with a smoothstep weight, so the
        // noise is continuous and equals the hash at each integer.
        float f = x - i, a = hash(seed, i), b = hash(seed, i + 1), u = f * f * (3 - 2 * f);
        return a + (b - a) * u;
    }

    /**
     * Unclamped: t outside [0, 1] extrapolates.
     */
    public static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Input is clamped to [0, 1] first, so smooth(−2) = 0 and smooth(5) = 1.
     */
    public static float smooth(float v) { v = clamp01(v); return v * v * (3 - 2 * v); }

    /**
     * Requires e0 ≠ e1.
     */
    public static float smoothstep(float e0, float e1, float x) { return smooth((x - e0) / (e1 - e0)); }

    /**
     * Clamps to [0, 1].
     */
    static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
