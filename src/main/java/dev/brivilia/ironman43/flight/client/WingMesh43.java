/*
 * Generates the wing and back-mount geometry as lists of textured, normal-carrying quads, plus the
 * pose frames and jet emitter lines that go with them. wing() runs one builder per part, each
 * appending to a shared list by sweeping cross-sections along +y through loftFlat, lofted, ringSeg
 * and the cap helpers. A closing pass over that list then fills span position, span fraction,
 * surface kind, hash and area. frame() blends three stored poses into a 12-float
 * rotation-plus-origin that place() and turn() apply. The jet and nozzle methods reuse tubeX,
 * panelOuter and the same segment formulas, so emitters stay on the mesh when the shape constants
 * change.
 */
package dev.brivilia.ironman43.flight.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Mk43 wing meshes, lofted as quads in float wing space (+y along the span): the upper
 * slot wing with its segmented tube, the lower blade, and the back mounts.
 */
public final class WingMesh43 {
    /**
     * Everything here is static tables and static builders, so no instance is ever made.
     */
    private WingMesh43() {}

    /** One face, 4 corners. {@code d} = span fraction, {@code h} = stable [0,1). */
    public static final class Quad {
        /**
         * Corner j of every array describes one vertex. corner() writes all of a vertex's arrays
         * in one call and normalizes its normal.
         */
        public final float[] x = new float[4], y = new float[4], z = new float[4];
        public final float[] u = new float[4], v = new float[4];
        public final float[] nx = new float[4], ny = new float[4], nz = new float[4];
        /**
         * Index into REG for texture region and KIND for surface kind. A builder must set it
         * before wing() or mount() runs its closing pass, which reads KIND[mat].
         */
        public int mat;
        /**
         * s is the mean corner y, d is s / span length clamped to [0,1], h is a hash of the first
         * corner, and area is the summed area of triangles 0-1-2 and 0-2-3. mount() forces s and d
         * to 0.
         */
        public float area, s, d, h;
        /** Drawn emissive. */
        public boolean glow;
        /**
         * Copied from KIND[mat] in the closing pass rather than set by each builder.
         */
        public int kind;
    }

    /**
     * Wing index used for every per-wing table: HINGE, LEN, REST, FIRE and SWEEP.
     */
    public static final int UPPER = 0, LOWER = 1;
    /**
     * Material ids below are row indices into REG and entries of KIND, so a new material needs a
     * row in both at the same position.
     */
    public static final int RED = 0;
    public static final int PANEL = 1;
    public static final int BAR = 2;
    public static final int LRED = 3;
    /** Actuation rods. */
    public static final int ROD = 4;
    /** Mount braces. */
    public static final int MOUNT = 5;
    /** Glowing lamps. */
    public static final int LIGHT = 6;
    /**
     * Used for the plate between the two mount bands.
     */
    public static final int GOLD = 7;
    /**
     * Region used by the tube segments, slot walls, crown spikes and the lower blade's mouth,
     * mostly drawn with glow set.
     */
    public static final int SCALE = 8;

    /** Surface kinds, see {@link #KIND}. */
    public static final int K_PAINT = 0, K_CHROME = 1, K_GUN = 2, K_SATIN = 3;

    /** {u0,v0,u1,v1} texture region per material. */
    public static final float[][] REG = {
            {0f, 0f, .25f, 1f},          // RED
            {.25f, 0f, .4375f, 1f},      // PANEL
            {.625f, 0f, .8125f, .5f},    // BAR
            {.8125f, 0f, .875f, .5f},    // LRED
            {.875f, 0f, .90625f, .5f},   // ROD
            {.4375f, .5f, 1f, 1f},       // MOUNT
            {.90625f, 0f, 1f, .09375f},  // LIGHT
            {.90625f, .09375f, 1f, .1875f}, // GOLD
            {.4375f, 0f, .625f, .5f}};   // SCALE

    /** Surface kind per material: 0 paint 1 chrome 2 gun 3 satin. */
    public static final int[] KIND = {K_PAINT, K_SATIN, K_SATIN, K_PAINT, K_GUN, K_CHROME, K_CHROME, K_CHROME, K_SATIN};

    // ---- rig: rotations then hinge origin --------------------------------------

    /** Hinge origin per wing. */
    public static final float[][] HINGE = {{1.5f, 4.0f, 2.6f}, {2.8f, 7.2f, 2.7f}};
    /** Span length per wing. */
    public static final float[] LEN = {15f, 9f};
    /** Rest pose angles in degrees per wing. */
    public static final float[][] REST = {{28f, 38f, 58f}, {120f, 80f, -30f}};
    /** Deployed pose angles in degrees per wing. */
    public static final float[][] FIRE = {{36f, 42f, 58f}, {150f, 30f, -10f}};
    /** Swept pose angles in degrees per wing. */
    public static final float[][] SWEEP = {{160f, 42f, -40f}, {165f, 16f, -10f}};
    /**
     * Equals the base that bandOnBack adds its hz to for a band's top height.
     */
    public static final float BACK_Z = 2.45f;
    /** Panel width keys {t, width}. */
    static final float[][] PANEL_W = {{0f, 1.8f}, {.08f, 2.3f}, {.16f, 2.45f},
            {.5f, 2.45f}, {.8f, 2.3f}, {.93f, 2.1f}};
    /**
     * The panel loft stops at this span fraction. The rail and tubeX clamp their t to it, so their
     * shapes stop changing past it.
     */
    static final float PANEL_END = .90f;
    static final float CROWN = .93f;
    static final float INNER = .5f;
    /** Span fractions where the tube segments start. */
    static final float[] SEGS = {.42f, .5f, .58f, .66f, .74f, .82f};
    /**
     * Each segment's mouth reaches this far past the next segment's start, so consecutive segments
     * overlap along the span.
     */
    static final float SEG_HOOD = .035f;
    /**
     * Base mouth radius, scaled per segment by segK.
     */
    static final float TUBE_R = .78f;
    /**
     * Offset added to the panel centre line to place the tube axis.
     */
    static final float TUBE_X = -.35f;
    /**
     * Same value as the 0.68 span fraction that redOuter, slotWalls and slotJets use for the end
     * of the red strip.
     */
    static final float RED_END = .68f;
    /**
     * Same width as the 0.5 gap between panelOuter and redOuter's inner edge, which slotWalls and
     * slotJets sit inside.
     */
    static final float SLOT = .5f;
    static final float LOW2_W = 1.1f;
    static final float ROOT_IN = 1.6f;

    /**
     * With sweep 0 the smoothstepped weight w is 0, so the pose is only the rest-to-fire blend.
     */
    public static float[] frame(int wing, int side, float deploy) {
        return frame(wing, side, deploy, 0f);
    }

    /**
     * Rest -> fire -> sweep pose for one side, both blends smoothstepped. Returns three
     * axis columns followed by the hinge origin, mirrored in x for side 0.
     */
    public static float[] frame(int wing, int side, float deploy, float sweep) {
        // Smoothstep of deploy, for example 0.5 gives 0.5 and 0.25 gives 0.15625. Inputs are not
        // clamped: deploy 1.5 gives k = 0, back at rest.
        float k = deploy * deploy * (3f - 2f * deploy);
        float w = sweep * sweep * (3f - 2f * sweep);
        float[] pose = new float[3];
        for (int i = 0; i < 3; i++) {
            // Example for the upper wing, first angle: rest 28 and fire 36 at k = 0.5 give 32.
            // Sweep w = 0.5 then gives 32 + (160 - 32) * 0.5 = 96.
            float deployed = REST[wing][i] + (FIRE[wing][i] - REST[wing][i]) * k;
            pose[i] = deployed + (SWEEP[wing][i] - deployed) * w;
        }

        // pose[0] and pose[1] orient the span axis, and pose[2] rolls the other two axes about it.
        float al = (float) Math.toRadians(pose[0]), be = (float) Math.toRadians(pose[1]),
                ro = (float) Math.toRadians(pose[2]);
        float sa = (float) Math.sin(al), ca = (float) Math.cos(al);
        float sb = (float) Math.sin(be), cb = (float) Math.cos(be);
        float sr = (float) Math.sin(ro), cr = (float) Math.cos(ro);
        // Side 1 keeps the frame as built. Side 0 negates every x component below.
        float m = side == 1 ? 1f : -1f;

        // a is the span axis and is unit length, since sa²cb² + ca²cb² + sb² = 1. b is horizontal
        // and c completes the set. Working out a·b, a·c and b·c gives 0 for each, so the three are
        // orthonormal.
        float ax = sa * cb, ay = -ca * cb, az = sb;
        float bx = ca, by = sa, bz = 0f;
        float cx = -sa * sb, cy = ca * sb, cz = cb;
        // Rolls b and c about a by ro. The pair stays orthonormal and a is unchanged.
        float rbx = bx * cr + cx * sr, rby = by * cr + cy * sr, rbz = bz * cr + cz * sr;
        float rcx = cx * cr - bx * sr, rcy = cy * cr - by * sr, rcz = cz * cr - bz * sr;

        float[] h = HINGE[wing];
        // Layout: f[0..2] local x column (rolled b), f[3..5] local y column (span axis a), f[6..8]
        // local z column (rolled c), f[9..11] hinge origin. Negating only x components reflects
        // across x = 0, which also reverses quad winding on side 0.
        return new float[]{m * rbx, rby, rbz, m * ax, ay, az, m * rcx, rcy, rcz,
                m * h[0], h[1], h[2]};
    }

    /** Transforms the local point {x,y,z} by frame {@code f} into {@code out}. */
    public static void place(float[] f, float x, float y, float z, float[] out) {
        // origin + x·col0 + y·col1 + z·col2, so local +y, the span direction of every builder,
        // maps onto axis a.
        out[0] = f[9] + x * f[0] + y * f[3] + z * f[6];
        out[1] = f[10] + x * f[1] + y * f[4] + z * f[7];
        out[2] = f[11] + x * f[2] + y * f[5] + z * f[8];
    }

    /**
     * Same product without the origin. Used for directions and normals, which stay unit length
     * because the columns are orthonormal.
     */
    public static void turn(float[] f, float x, float y, float z, float[] out) {
        out[0] = x * f[0] + y * f[3] + z * f[6];
        out[1] = x * f[1] + y * f[4] + z * f[7];
        out[2] = x * f[2] + y * f[5] + z * f[8];
    }

    /**
     * Nozzle origin and axis {x,y,z, ax,ay,az}, +y along the span.
     * Upper wing: last tube segment. Lower wing: the blade's mouth.
     */
    public static float[] nozzle(int wing) {
        // Upper nozzle sits on the tube axis at y = 0.93 * 15 - 0.4 = 13.55, pointing straight
        // along local +y.
        if (wing == UPPER) {
            return new float[]{tubeX(SEGS[SEGS.length - 1]),
                    0.93f * LEN[UPPER] - 0.4f, 0f, 0f, 1f, 0f};
        }
        // Lower nozzle sits at y = 9 - 0.5 = 8.5, pointing along local +y.
        return new float[]{0.07500002f, LEN[LOWER] - 0.5f, 0f, 0f, 1f, 0f};
    }

    /**
     * Jet lines for each tube segment's mouth, six per ring, splayed outward.
     * Packed {x,y,z, ax,ay,az} followed by two size terms.
     */
    public static List<float[]> mouthJets() {
        // Six segments times six jets gives 36 entries, ordered by segment then by angle.
        List<float[]> out = new ArrayList<>();
        float len = LEN[UPPER];
        int n = SEGS.length;
        for (int i = 0; i < n; i++) {
            // Same far-end rule as tube(): segment 0 spans t 0.42 to 0.5 + 0.035 = 0.535, so its
            // jets sit at y = 0.535 * 15 ≈ 8.03. The last segment ends at 0.93.
            float t0 = SEGS[i], t1 = i + 1 < n ? SEGS[i + 1] + SEG_HOOD : 0.93f;
            // segK runs from 1 at segment 0 to 0.7 at segment 5 in steps of 0.06, so later mouths
            // are smaller.
            float k = segK(i);
            float rMouth = TUBE_R * k;
            // Same wall thickness that tube() passes to ringSeg, keeping the jet ring inside the
            // modelled lip.
            float wall = 0.12f * k + 0.03f;
            float cx = tubeX(t0);
            for (int j = 0; j < 6; j++) {
                // Odd multiples of 30 degrees. These are the angles of ringSeg's short teeth on
                // its twelve-point rim, so jets fall between the long teeth.
                double a = (2 * j + 1) * Math.PI / 6.0;
                float ox = (float) Math.cos(a), oz = (float) Math.sin(a);
                // Mostly along +y with an outward 0.45 component. After dividing by √1.2025 ≈
                // 1.097, the y part is about 0.91.
                float nx = 0.45f * ox, ny = 1f, nz = 0.45f * oz;
                float dl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                float rr = rMouth - wall;   // just inside the lip
                // The 1.1 factor on x matches the ellipse ringSeg builds. The two size terms
                // shrink with k: 0.13 and 2.1 at segment 0, about 0.103 and 1.65 at segment 5.
                out.add(new float[]{cx + rr * 1.1f * ox, t1 * len, rr * oz,
                        nx / dl, ny / dl, nz / dl, 0.09f * k + 0.04f, 1.5f * k + 0.6f});
            }
        }
        return out;
    }

    /**
     * Clamped smoothstep. e1 must differ from e0, or the division yields infinity or NaN.
     */
    static float smooth(float e0, float e1, float x) {
        float t = Math.max(0f, Math.min(1f, (x - e0) / (e1 - e0)));
        return t * t * (3f - 2f * t);
    }
    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /** Catmull-Rom interpolation through {t, value} keys, clamped at both ends. */
    static float keys(float[][] k, float t) {
        // Keys must be sorted by t, with at least two of them. Outside the key range the end
        // values are returned unchanged.
        int n = k.length;
        if (t <= k[0][0]) return k[0][1];
        if (t >= k[n - 1][0]) return k[n - 1][1];
        // The loop below stops at the first i where t ≤ k[i+1][0]. It cannot run off the end
        // because t is below the last key here.
        int i = 0;
        while (t > k[i + 1][0]) i++;
        float f = (t - k[i][0]) / (k[i + 1][0] - k[i][0]);
        // At the first and last intervals the missing neighbour repeats the end key. The curve
        // passes through p1 at f = 0 and p2 at f = 1, but can overshoot. For PANEL_W at t = 0.3, f
        // ≈ 0.412 and the result is ≈ 2.468, above both 2.45 keys.
        float p0 = k[Math.max(0, i - 1)][1], p1 = k[i][1],
                p2 = k[i + 1][1], p3 = k[Math.min(n - 1, i + 2)][1];
        return .5f * (2f * p1 + (p2 - p0) * f + (2f * p0 - 5f * p1 + 4f * p2 - p3) * f * f
                + (3f * p1 - p0 - 3f * p2 + p3) * f * f * f);
    }

    /**
     * t below 0 returns the root width 1.8, and t past 0.93 returns the last width 2.1. The min
     * only caps t at 1.
     */
    static float panelW(float t) { return keys(PANEL_W, Math.min(t, 1f)); }

    /** Panel's inner edge. */
    static float xIn(float t) { return -.5f * panelW(t); }

    /** Panel's outer edge. */
    static float xOut(float t) { return .5f * panelW(t); }

    /** Panel half-thickness, tapering from root to tip. */
    static float panelH(float t) { return lerp(.24f, .15f, Math.max(0f, Math.min(1f, t))); }

    // ---- build -----------------------------------------------------------------

    public static List<Quad> wing(int wing) {
        // Builders append in the order called. That order only sets list order, since no builder
        // reads quads already in the list.
        List<Quad> out = new ArrayList<>();
        if (wing == UPPER) {
            // Upper wing parts: the panel, spikes, segmented tube, outer red strip with slot
            // walls, inner rail, underside strip and collared rod.
            panel(out);
            crown(out);
            tube(out);
            redOuter(out);
            rail(out);
            redFront(out);
            upperRod(out);
        } else {
            lowerBlade(out);
            lowerRoot(out);
            lowerInset(out);
            // Two plain rods for the lower wing. rod() normalizes the direction, so only its
            // direction matters, not its length.
            rod(out, new float[]{-0.63f, 0.10f, 0f}, new float[]{-0.12f, 1f, 0f},
                    6.6f, 0.075f, false);
            rod(out, new float[]{0.42f, 1.10f, 0f}, new float[]{0.55f, 0.83f, 0f},
                    1.5f, 0.10f, false);
        }
        float len = LEN[wing];
        for (Quad q : out) {
            // Mean corner y. Parts behind the hinge (negative y) clamp to d = 0, and parts past
            // the span length clamp to d = 1. For example, mean y 7.5 on the upper wing gives d =
            // 0.5.
            float sm = (q.y[0] + q.y[1] + q.y[2] + q.y[3]) * 0.25f;
            q.s = sm;
            q.d = Math.max(0f, Math.min(1f, sm / len));
            q.kind = KIND[q.mat];
            // Runs last because hash and area read the final corner positions and material.
            finish(q);
        }
        return out;
    }

    /** The main panel: a bevelled hexagon section lofted from the root to PANEL_END, capped at both ends. */
    static void panel(List<Quad> out) {
        // 24 stations. Station 0 is pushed back to y = -1.6 behind the hinge. Stations 1 to 23 run
        // from 0 to 0.9 * 15 = 13.5.
        float len = LEN[UPPER];
        float sEnd = PANEL_END * len;
        int ns = 24;
        float[][][] p = new float[ns][6][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        for (int i = 0; i < ns; i++) {
            // Index shift makes station 1 also land on f = 0, so stations 0 and 1 share a section
            // and the root stub is a straight prism.
            float f = Math.max(0, i - 1) / (float) (ns - 2);
            float s = (i == 0) ? -1.6f : sEnd * f;
            float t = Math.max(0f, s) / len;
            float xi = xIn(t), xo = panelOuter(t);
            float h = panelH(t);
            // Floors the width so the bevel and UV divisions below never divide by zero.
            float w = Math.max(0.001f, xo - xi);
            // Bevel is 12% of the width, capped at 0.1. At the root, width 1.8 would give 0.216,
            // so 0.1 is used.
            float bev = Math.min(.1f, w * .12f);
            // Hexagon ring: outer point, top bevel, top inner bevel, inner point, then the bottom
            // pair back out. Its order fixes which quad is which face in loftFlat.
            float[][] sec = {{xo, 0f}, {xo - bev, h}, {xi + bev, h},
                    {xi, 0f}, {xi + bev, -h}, {xo - bev, -h}};
            for (int k = 0; k < 6; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = s; p[i][k][2] = sec[k][1]; }
            // Seven entries because loftFlat reads pu[i][k+1] for the closing face k = 5. u runs 1
            // to 0 over the top and back to 1 over the bottom, so both faces share one texture
            // strip.
            pu[i] = new float[]{1f, 1f - bev / w, bev / w, 0f, bev / w, 1f - bev / w, 1f};
            // v follows span fraction, so the texture stretches with the panel. The stub station
            // also gets 0.
            pv[i] = t;
        }
        loftFlat(out, p, pu, pv, REG[PANEL], PANEL);
        // Root cap faces -y and the tip cap +y, both built from the panel's own end sections.
        cap(out, p[0], REG[PANEL], PANEL, false);
        cap(out, p[ns - 1], REG[PANEL], PANEL, true);
    }

    // ---- slot -------------------------------------------------------------------

    static final float[] SCALES = {.40f, .475f, .55f, .625f, .70f, .775f, .85f};

    /** Glowing walls lining both sides of the slot between the panel and the red strip. */
    static void slotWalls(List<Quad> out) {
        // Walls run from y = -1.6 to 0.68 * 15 * 0.95 = 9.69 in 17 pieces per side.
        float len = LEN[UPPER];
        float s0 = -1.6f, s1 = 0.68f * len * 0.95f;
        float[] reg = REG[SCALE];
        int ns = 18;
        for (int side = 0; side < 2; side++) {
            // Side 0 sits just outboard of the panel edge facing +x. Side 1 sits 0.49 out facing
            // -x. Both face into the 0.5-wide gap whose far edge is redOuter's inner face.
            float nx = side == 0 ? 1f : -1f;
            for (int i = 0; i + 1 < ns; i++) {
                float sa = lerp(s0, s1, i / (float) (ns - 1));
                float sb = lerp(s0, s1, (i + 1) / (float) (ns - 1));
                float ta = Math.max(0f, sa) / len, tb = Math.max(0f, sb) / len;
                float xa = panelOuter(ta) + (side == 0 ? 0.01f : 0.49f);
                float xb = panelOuter(tb) + (side == 0 ? 0.01f : 0.49f);
                // 0.03 taller than the panel's half-thickness, so the walls close the slot above
                // and below the panel faces.
                float ha = panelH(ta) + 0.03f, hb = panelH(tb) + 0.03f;
                // Only a thin band of the SCALE region, 90% to 97% of its height, is used along
                // the span. u spans the full region across the wall height.
                float va = reg[1] + (reg[3] - reg[1]) * 0.90f;
                float vb = reg[1] + (reg[3] - reg[1]) * 0.97f;

                Quad q = new Quad();
                corner(q, 0, xa, sa, -ha, nx, 0f, 0f, reg[0], va);
                corner(q, 1, xa, sa, ha, nx, 0f, 0f, reg[2], va);
                corner(q, 2, xb, sb, hb, nx, 0f, 0f, reg[2], vb);
                corner(q, 3, xb, sb, -hb, nx, 0f, 0f, reg[0], vb);
                q.mat = SCALE; q.glow = true;
                out.add(q);
            }
        }
    }

    /** Jets along the slot, tilted toward both faces, plus one wide jet past the slot end. */
    public static List<float[]> slotJets() {
        // Seven stations times two faces, plus one end jet, gives 15 entries. Stations run from y
        // = 0.8 to 0.68 * 15 * 0.9 = 9.18.
        List<float[]> out = new ArrayList<>();
        float len = LEN[UPPER];
        float s1 = 0.68f * len * 0.9f;
        int n = 7;
        for (int i = 0; i < n; i++) {
            float f = i / (float) (n - 1);
            float s = lerp(0.8f, s1, f);
            float t = s / len;
            // panelOuter + 0.25 is the middle of the 0.5 gap between the panel and the red strip.
            float x = panelOuter(t) + 0.25f;   // mid-slot
            for (int side = 0; side < 2; side++) {
                // Tilts each pair of jets toward the upper and lower faces. After dividing by
                // √1.0784 ≈ 1.038, the direction is about (0, 0.963, ±0.27).
                float dz = side == 0 ? .28f : -.28f;
                float dl = (float) Math.sqrt(1f + dz * dz);
                // Size terms grow along the slot, from 0.20 and 3.5 at the first station to 0.30
                // and 8.5 at the last.
                out.add(new float[]{x, s, 0f, 0f, 1f / dl, dz / dl, 0.20f + 0.10f * f, 3.5f + 5f * f});
            }
        }
        float t = s1 / len;
        // Single straight jet 0.3 past the last station, larger than all the others (0.5, 13).
        out.add(new float[]{panelOuter(t) + 0.25f, s1 + 0.3f, 0f, 0f, 1f, 0f, .50f, 13f});
        return out;
    }

    // ---- rail -------------------------------------------------------------------

    /** Width of the rail along the panel's inner edge. */
    static final float RAIL_W = 0.72f;

    static void rail(List<Quad> out) {
        float len = LEN[UPPER];
        // Runs from y = -1.6 to 0.93 * 15 + 0.7 = 14.65, past the panel end at 13.5, using the
        // panel's end shape past PANEL_END.
        float s0 = -1.6f, s1 = 0.93f * len + 0.7f;
        int ns = 26;
        float[][][] p = new float[ns][5][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        float[][] bead = new float[ns][];
        for (int i = 0; i < ns; i++) {
            float f = i / (float) (ns - 1);
            float s = lerp(s0, s1, f);
            float t = clamp01(s / len);
            // taper over the last eighth
            float g = f < 0.875f ? 1f : Math.max(0f, 1f - (f - 0.875f) / 0.125f);
            // Width floor keeps the bevel and cross-section valid where g reaches 0 at the tip.
            // Example: f = 0.9375 gives g = 0.5 and width 0.36.
            float w = Math.max(0.02f, RAIL_W * g);
            // Stands 0.14 above the panel skin at full size, dropping to half height at the tip.
            float h = (panelH(Math.min(t, PANEL_END)) + 0.14f) * (0.5f + 0.5f * g);
            // xa starts 0.08 inside the panel's inner edge so the rail overlaps the panel, and xb
            // lies w further inward.
            float xa = xIn(Math.min(t, PANEL_END)) + 0.08f, xb = xa - w;
            float bev = Math.min(.1f, w * .3f);
            // bar cross-section: top face, bottom face, and a side chamfer
            float[][] sec = {{xb, 0f}, {xb + bev, h}, {xa, h}, {xa, -h}, {xb + bev, -h}};
            for (int k = 0; k < 5; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = s; p[i][k][2] = sec[k][1]; }
            // Six entries for the five-point ring, the last serving the closing face. u is
            // symmetric about 0.5, so top and bottom map mirror-wise.
            pu[i] = new float[]{0f, .12f, .42f, .58f, .88f, 1f};
            pv[i] = f;
            // Keeps the outer edge x, station y and taper g for the bead loft below.
            bead[i] = new float[]{xb + 0.02f, s, g};
        }
        loftFlat(out, p, pu, pv, REG[RED], RED);
        // Only the root is capped. The tip tapers to the 0.02 minimum width instead.
        cap(out, p[0], REG[RED], RED, false);
        // hexagonal bead along the rail's outer edge
        float[][][] b = new float[ns][6][3];
        List<Float> st = new ArrayList<>();
        for (int i = 0; i < ns; i++) {
            // Radius follows the rail taper but never drops below 15%, i.e. 0.0165. The 1.4 on z
            // makes the bead taller than wide.
            float r = 0.11f * Math.max(0.15f, bead[i][2]);
            st.add(bead[i][1]);
            for (int k = 0; k < 6; k++) {
                double a = k * Math.PI * 2 / 6;
                b[i][k][0] = bead[i][0] + r * (float) Math.cos(a);
                b[i][k][1] = bead[i][1];
                b[i][k][2] = r * 1.4f * (float) Math.sin(a);
            }
        }
        float[] reg = REG[PANEL];
        // Narrow strip at 94% to 99% of the PANEL region's width, used as the bead's u range.
        float[] edge = {reg[0] + (reg[2] - reg[0]) * 0.94f, reg[1],
                reg[0] + (reg[2] - reg[0]) * 0.99f, reg[3]};
        // lofted gives the bead smooth shading. v maps station y from s0 to s1 across the region.
        lofted(out, b, st, edge, PANEL, s0, s1);
    }

    /** Red strip along the panel's underside, capped at both ends. */
    static void redFront(List<Quad> out) {
        float len = LEN[UPPER];
        // Strip runs to 89% of the span. Station 0 reuses the t = 0 section but sits at y = -1.6,
        // matching the panel stub.
        float tEnd = 0.89f;
        int ns = 18;
        float[][][] p = new float[ns][6][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        for (int i = 0; i < ns; i++) {
            float f = i / (float) (ns - 1);
            float t = tEnd * f;
            float s = (i == 0) ? -1.6f : t * len;
            float w = panelW(t);
            // Inner edge 0.04 past the panel's inner edge. Outer edge is 66% across or 0.08 short
            // of panelOuter, whichever is smaller. At t = 0: xi = -0.94, xo = min(0.288, 0.82) =
            // 0.288.
            float xi = xIn(t) - 0.04f, xo = Math.min(xIn(t) + w * .66f, panelOuter(t) - 0.08f);
            float h = panelH(t);
            float z0 = -h + 0.03f, z1 = -h - 0.08f;   // lies against the panel's underside
            // Bevel 30% of width, capped at 0.05.
            float bev = Math.min(.05f, (xo - xi) * .3f);
            float[][] sec = {{xo, (z0 + z1) * .5f}, {xo - bev, z0}, {xi + bev, z0},
                    {xi, (z0 + z1) * .5f}, {xi + bev, z1}, {xo - bev, z1}};
            for (int k = 0; k < 6; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = s; p[i][k][2] = sec[k][1]; }
            // Seven entries for the six-point ring. The top face takes u 0.3 to 0.5 and the bottom
            // 0.7 to 0.8.
            pu[i] = new float[]{0f, .20f, .30f, .50f, .70f, .80f, 1f};
            pv[i] = f;
        }
        loftFlat(out, p, pu, pv, REG[RED], RED);
        cap(out, p[0], REG[RED], RED, false);
        cap(out, p[ns - 1], REG[RED], RED, true);
    }

    /** A small glowing diamond on both faces near the tip. */
    static void tipLight(List<Quad> out) {
        // Diamond centre at 0.895 * 15 = 13.425 along the span.
        float len = LEN[UPPER];
        float[] r = REG[LIGHT];
        float sc = 0.895f * len;
        // xIn and xOut are exact negatives, so their mean is 0 and cx is always -0.15.
        float cx = (xIn(0.93f) + xOut(0.93f)) * .5f - 0.15f;
        for (int f = 0; f < 2; f++) {
            float nz = f == 0 ? 1f : -1f;
            // The bottom diamond is 70% of the top one.
            float k = f == 0 ? 1f : .7f;
            // just proud of the top/bottom skin, or it z-fights the panel that holds it
            float t = sc / len;
            float z = nz * (panelH(t) + 0.02f);
            float hl = .30f * k, hw = .22f * k;
            Quad q = new Quad();
            // Corners go aft, outboard, fore, inboard. Each takes one corner of the LIGHT region.
            corner(q, 0, cx, sc - hl, z, 0f, 0f, nz, r[0], r[1]);
            corner(q, 1, cx + hw, sc, z, 0f, 0f, nz, r[2], r[1]);
            corner(q, 2, cx, sc + hl, z, 0f, 0f, nz, r[2], r[3]);
            corner(q, 3, cx - hw, sc, z, 0f, 0f, nz, r[0], r[3]);
            q.mat = LIGHT; q.glow = true;
            out.add(q);
        }
    }

    /** Collared actuation rod from the red strip's root, along ROD_DIR turned by the rest frame. */
    static void upperRod(List<Quad> out) {
        float len = LEN[UPPER];
        // Root y is 0.22 * 15 = 3.3 (ROD_AT), 1.45 outboard of the panel edge.
        float[] root = {panelOuter(0.22f) + 0.5f + 1.1f - 0.15f, 0.22f * len, 0f};
        // Unmirrored rest frame (side 1, deploy 0) of the upper wing.
        float[] f = frame(UPPER, 1, 0f);
        float[] d = ROD_DIR;
        // Dotting with each column applies the inverse rotation, so ROD_DIR is read as a direction
        // in the frame's outer space. At rest the rod then points that way once the wing is
        // placed.
        float[] dir = {d[0] * f[0] + d[1] * f[1] + d[2] * f[2],
                d[0] * f[3] + d[1] * f[4] + d[2] * f[5],
                d[0] * f[6] + d[1] * f[7] + d[2] * f[8]};
        // Length and radius match ROD_LEN and ROD_R.
        rod(out, root, dir, 6.5f, 0.11f, true);
    }
    static final float[] ROD_DIR = {0.76f, -0.355f, 0.55f};
    static final float ROD_LEN = 6.5f, ROD_R = 0.11f, ROD_AT = 0.22f;

    // ---- lower wing -------------------------------------------------------------

    /** Lower blade section: upper/lower edge offsets at root and tip, thickness and tip size. */
    static final int KA = 10;
    /**
     * Distances of the blade's top edge (toward -x) and bottom edge (toward +x) from x = 0, at
     * root then tip.
     */
    static final float LOW_UP0 = 0.55f, LOW_UP1 = 0.45f, LOW_DN0 = 0.75f, LOW_DN1 = 0.60f;
    /**
     * LOW_T is the blade's half-thickness in z at full size.
     */
    static final float LOW_T = 0.20f, LOW_TIP = 0.45f;

    static void lowerBlade(List<Quad> out) {
        // 16 stations spread from y = -1 to 9, about 0.67 apart.
        float len = LEN[LOWER];
        int ns = 16;
        float[][][] p = new float[ns][6][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        // Centre line between the tip's top and bottom edges: (0.60 - 0.45) / 2 = 0.075. Used as
        // the mouth's centre.
        float mid = (LOW_DN1 - LOW_UP1) * .5f;
        for (int i = 0; i < ns; i++) {
            float f = i / (float) (ns - 1);
            // g stays 1 up to 74% of the stations, then falls to 0.45 at the tip, so the blade
            // narrows toward mid but never closes.
            float g = f < 0.74f ? 1f : 1f - 0.55f * (float) Math.pow((f - 0.74f) / 0.26f, 1.2);
            float hu0 = lerp(LOW_UP0, LOW_UP1, f), hd0 = lerp(LOW_DN0, LOW_DN1, f);
            float top = lerp(mid, -hu0, g);   // at g = 0 both faces meet at mid
            // At the tip (f = 1, g = 0.45): top ≈ -0.161 and bottom ≈ 0.311, so width 0.47 against
            // 1.05 at the tip's full size.
            float bot = lerp(mid, hd0, g);
            float hu = -top, hd = bot;
            // Thickness follows g. At the tip it is 0.2 * (0.55 + 0.2025) ≈ 0.15.
            float tz = LOW_T * (0.55f + 0.45f * g);
            // The added 0.001 keeps the bevel positive. w is floored for the UV divisions below.
            float bev = Math.min(.08f, (hu + hd) * .3f + 0.001f);
            float w = Math.max(0.001f, hu + hd);
            float[][] sec = {{hd, 0f}, {hd - bev, tz}, {-hu + bev, tz},
                    {-hu, 0f}, {-hu + bev, -tz}, {hd - bev, -tz}};
            for (int k = 0; k < 6; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = lerp(-1f, len, f); p[i][k][2] = sec[k][1]; }
            // Same seven-entry u pattern as the panel: 1 to 0 over one face and back to 1 over the
            // other.
            pu[i] = new float[]{1f, 1f - bev / w, bev / w, 0f, bev / w, 1f - bev / w, 1f};
            pv[i] = f;
        }
        loftFlat(out, p, pu, pv, REG[BAR], BAR);
        cap(out, p[0], REG[BAR], BAR, false);
        // The tip is closed by the recessed mouth built on the last section instead of a flat cap.
        lowerMouth(out, p[ns - 1], mid, len);
    }

    /**
     * Recessed mouth at the blade tip: a rim band, two glowing inner steps and a glowing
     * back face.
     */
    static void lowerMouth(List<Quad> out, float[][] end, float mid, float len) {
        int kn = end.length;
        // Mouth centre: x = mid, y = tip, z = 0. Rings shrink toward it.
        float[] c = {mid, len, 0f};
        // Ring 0 is the end section itself. Ring 1 shrinks to 72% at the tip plane. Rings 2 and 3
        // shrink to 62% and 50%, set back 0.35 and 0.7.
        float[] scale = {1f, 0.72f, 0.62f, 0.50f};
        float[] depth = {0f, 0f, 0.35f, 0.70f};
        float[][][] r = new float[4][kn][3];
        for (int a = 0; a < 4; a++)
            for (int k = 0; k < kn; k++) {
                // rings shrink toward the centre line and step inward
                r[a][k][0] = c[0] + (end[k][0] - c[0]) * scale[a];
                r[a][k][1] = len - depth[a];
                r[a][k][2] = end[k][2] * scale[a];
            }
        float[] bar = REG[BAR];
        for (int k = 0; k < kn; k++) {
            // rim band between the outer section and the first inner ring
            int k1 = (k + 1) % kn;
            Quad q = new Quad();
            // Every rim corner shares one UV point (middle of BAR, near its top), so the rim reads
            // as one flat colour.
            float u = bar[0] + (bar[2] - bar[0]) * 0.5f, v = bar[3] - 0.004f;
            corner(q, 0, r[0][k][0], r[0][k][1], r[0][k][2], 0f, 1f, 0f, u, v);
            corner(q, 1, r[0][k1][0], r[0][k1][1], r[0][k1][2], 0f, 1f, 0f, u, v);
            corner(q, 2, r[1][k1][0], r[1][k1][1], r[1][k1][2], 0f, 1f, 0f, u, v);
            corner(q, 3, r[1][k][0], r[1][k][1], r[1][k][2], 0f, 1f, 0f, u, v);
            q.mat = BAR;
            out.add(q);
        }
        // inner walls, normals facing the mouth's centre line
        float[] sc = REG[SCALE];
        // Two inner walls: ring 1 to 2, and ring 2 to 3.
        for (int a = 1; a < 3; a++)
            for (int k = 0; k < kn; k++) {
                int k1 = (k + 1) % kn;
                float[][] cc = {r[a][k], r[a][k1], r[a + 1][k1], r[a + 1][k]};
                Quad q = new Quad();
                for (int m = 0; m < 4; m++) {
                    // Normal points from the corner toward the centre line, ignoring y. A corner
                    // exactly on that line would get corner()'s +z fallback.
                    float nx = c[0] - cc[m][0], nz = -cc[m][2];
                    // The first wall samples SCALE at 88% of its height, the deeper wall at 95%.
                    float v = sc[1] + (sc[3] - sc[1]) * (a == 1 ? 0.88f : 0.95f);
                    corner(q, m, cc[m][0], cc[m][1], cc[m][2], nx, 0f, nz,
                            sc[0] + (sc[2] - sc[0]) * (m == 1 || m == 2 ? 1 : 0), v);
                }
                q.mat = SCALE; q.glow = true;
                out.add(q);
            }
        float[] lr = REG[SCALE];
        float[] fc = {c[0], len - depth[3], 0f};
        // Six-point section fanned in steps of two gives three quads. Each is the centre plus
        // three consecutive ring-3 points, closing the back of the recess.
        for (int k = 0; k < kn; k += 2) {
            Quad q = new Quad();
            float[] a = r[3][k], b = r[3][(k + 1) % kn], d = r[3][(k + 2) % kn];
            float v = lr[1] + (lr[3] - lr[1]) * 0.98f;
            float u = (lr[0] + lr[2]) * .5f;
            // Back face normals point +y, out of the mouth.
            corner(q, 0, fc[0], fc[1], fc[2], 0f, 1f, 0f, u, v);
            corner(q, 1, a[0], a[1], a[2], 0f, 1f, 0f, u, v);
            corner(q, 2, b[0], b[1], b[2], 0f, 1f, 0f, u, v);
            corner(q, 3, d[0], d[1], d[2], 0f, 1f, 0f, u, v);
            q.mat = SCALE; q.glow = true;
            out.add(q);
        }
    }

    static void lowerRoot(List<Quad> out) {
        float len = LEN[LOWER];
        // {s, top, bottom, tz} per station
        float[][] st = {{-1.0f, -0.62f, 0.45f, .4f},
                {1.9f, -0.62f, 0.45f, .4f},
                {2.25f, -0.6f, 0.35f, .30f},
                {2.70f, -0.56f, 0.18f, .22f}};
        int ns = st.length;
        float[][][] p = new float[ns][6][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        for (int i = 0; i < ns; i++) {
            float top = st[i][1], bot = st[i][2], tz = st[i][3];
            float bev = 0.10f;
            float[][] sec = {{bot, 0f}, {bot - bev, tz}, {top + bev, tz},
                    {top, 0f}, {top + bev, -tz}, {bot - bev, -tz}};
            pu[i] = new float[7];
            for (int k = 0; k < 6; k++) {
                p[i][k][0] = sec[k][0]; p[i][k][1] = st[i][0]; p[i][k][2] = sec[k][1];
                // u from the point's x: (x + 0.55) / 1.3 clamped. For example, bottom 0.45 gives
                // about 0.77 and top -0.62 clamps to 0.
                pu[i][k] = clamp01((sec[k][0] + .55f) / 1.3f);
            }
            // Seventh u closes the ring by repeating the first, for loftFlat's last face.
            pu[i][6] = pu[i][0];
            // v is the station's span fraction. The station at y = -1 clamps to 0.
            pv[i] = clamp01(st[i][0] / len);
        }
        loftFlat(out, p, pu, pv, REG[BAR], BAR);
        cap(out, p[0], REG[BAR], BAR, false);
    }

    /** Red inset on the blade between 30% and 74% of its length, capped at both ends. */
    static void lowerInset(List<Quad> out) {
        float len = LEN[LOWER];
        // Inset runs from y = 2.7 to 6.66.
        float s0 = 0.30f * len, s1 = 0.74f * len;
        int ns = 8;
        float[][][] p = new float[ns][6][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        for (int i = 0; i < ns; i++) {
            float f = i / (float) (ns - 1);
            float s = lerp(s0, s1, f);
            // Blend fraction for the blade edge offsets. For example, s = 2.7 gives (2.9) / 9.2 ≈
            // 0.315.
            float fb = (s + 0.2f) / (len + 0.2f);
            // Sits 0.20 inside the blade's top edge and 0.30 inside its bottom edge. At fb ≈
            // 0.315: top ≈ -0.319, bottom ≈ 0.403.
            float top = -lerp(LOW_UP0, LOW_UP1, fb) + 0.20f;
            float bot = lerp(LOW_DN0, LOW_DN1, fb) - 0.30f;
            // Thicker than the blade's largest half-thickness LOW_T, so the inset stands out of
            // both blade faces.
            float tz = LOW_T * 1.2f;
            float bev = 0.03f;
            float[][] sec = {{bot, 0f}, {bot - bev, tz}, {top + bev, tz},
                    {top, 0f}, {top + bev, -tz}, {bot - bev, -tz}};
            for (int k = 0; k < 6; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = s; p[i][k][2] = sec[k][1]; }
            // u stays within 0.12 to 0.88 of the LRED region, the same values mirrored for both
            // faces.
            pu[i] = new float[]{.88f, .85f, .15f, .12f, .15f, .85f, .88f};
            pv[i] = f;
        }
        loftFlat(out, p, pu, pv, REG[LRED], LRED);
        cap(out, p[0], REG[LRED], LRED, false);
        cap(out, p[ns - 1], REG[LRED], LRED, true);
    }

    /**
     * Hexagonal rod from {@code p} along {@code dir}, tapering to a point over its last
     * 0.6. With {@code collar} the root gets alternating wide and narrow rings.
     */
    static void rod(List<Quad> out, float[] p, float[] dir, float len, float r, boolean collar) {
        // dir must be non-zero, or every point below becomes NaN.
        float dl = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        float[] a = {dir[0] / dl, dir[1] / dl, dir[2] / dl};
        // Picks a helper axis not nearly parallel to the rod, so the cross product below stays
        // well conditioned.
        float[] up = Math.abs(a[2]) < .9f ? new float[]{0, 0, 1} : new float[]{1, 0, 0};
        // e1 and e2 span the plane across the rod and set the ring orientation.
        float[] e1 = cross(a, up); unit(e1);
        float[] e2 = cross(a, e1); unit(e2);
        int n = 6;
        float[] reg = REG[ROD];
        float[] st, rr;
        if (collar) {
            // Stations must increase. With collar, that needs len - 0.6 > 0.84, i.e. len above
            // 1.44. Radii alternate 1.7r and 1.25r over the first 0.84, then run r to 0.85r to a
            // point.
            st = new float[]{0f, 0.12f, .24f, .36f, .48f, .60f, .72f, .84f, len - .6f, len};
            rr = new float[]{r * 1.7f, r * 1.7f, r * 1.25f, r * 1.7f, r * 1.25f,
                    r * 1.7f, r * 1.25f, r, r * .85f, 0f};
        } else {
            // Three stations: full radius down to 0.85r until 0.6 before the end, then a point at
            // len.
            st = new float[]{0f, len - .6f, len};
            rr = new float[]{r, r * .85f, 0f};
        }
        for (int i = 0; i + 1 < st.length; i++)
            for (int k = 0; k < n; k++) {
                double g0 = k * Math.PI * 2 / n, g1 = (k + 1) * Math.PI * 2 / n;
                float[] ss = {st[i], st[i], st[i + 1], st[i + 1]};
                float[] rs = {rr[i], rr[i], rr[i + 1], rr[i + 1]};
                double[] gs = {g0, g1, g1, g0};
                Quad qd = new Quad();
                // u runs around the ring, v along the rod
                float ua = reg[0] + (reg[2] - reg[0]) * k / n;
                float ub = reg[0] + (reg[2] - reg[0]) * (k + 1) / n;
                // v is distance along the rod over len, so the whole rod spans the ROD region
                // once.
                float va = reg[1] + (reg[3] - reg[1]) * ss[0] / len;
                float vb = reg[1] + (reg[3] - reg[1]) * ss[2] / len;
                float[] us = {ua, ub, ub, ua}, vs = {va, va, vb, vb};
                // Radius change per unit length. The last section with r = 0.11 gives (0 - 0.0935)
                // / 0.6 ≈ -0.156, so the normal gains about +0.156 along the rod and leans toward
                // the tip.
                float slope = (rr[i + 1] - rr[i]) / Math.max(0.001f, st[i + 1] - st[i]);
                for (int q = 0; q < 4; q++) {
                    float cg = (float) Math.cos(gs[q]), sg = (float) Math.sin(gs[q]);
                    float ex = e1[0] * cg + e2[0] * sg, ey = e1[1] * cg + e2[1] * sg, ez = e1[2] * cg + e2[2] * sg;
                    corner(qd, q, p[0] + a[0] * ss[q] + ex * rs[q],
                            p[1] + a[1] * ss[q] + ey * rs[q], p[2] + a[2] * ss[q] + ez * rs[q],
                            // the taper's slope tips the normal
                            ex - a[0] * slope, ey - a[1] * slope, ez - a[2] * slope,
                            us[q], vs[q]);
                }
                qd.mat = ROD;
                out.add(qd);
            }
    }

    /**
     * Back mount braces for both sides, built in armour coordinates ({@code x,y}).
     * MOUNT faces get planar UVs over the back.
     */
    public static List<Quad> mount() {
        // Each side adds two three-piece bands, a plate and a glowing inset, all mirrored in x by
        // mx.
        List<Quad> out = new ArrayList<>();
        float[] reg = REG[MOUNT];
        for (int side = 0; side < 2; side++) {
            float mx = side == 1 ? 1f : -1f;
            // Band points are given for the +x side; bandOnBack multiplies x by mx itself. Plate
            // and inset go through mirror() instead, which edits their fresh literal arrays in
            // place.
            bandOnBack(out, new float[][]{{1.35f, 4.70f}, {1.75f, 5.35f},
                {2.20f, 5.75f}, {2.60f, 5.90f}}, mx, .24f, .07f);
            bandOnBack(out, new float[][]{{3.20f, 6.75f}, {3.00f, 7.00f},
                {2.75f, 7.35f}, {2.55f, 7.75f}}, mx, .22f, .07f);
            // plate between the bands
            prismBack(out, mirror(new float[][]{{2.65f, 5.35f}, {3.80f, 5.30f},
                {3.85f, 6.65f}, {2.70f, 6.70f}}, mx), 2.3500001f, 2.6100001f, GOLD, false);
            // glowing inset on the plate
            prismBack(out, mirror(new float[][]{{2.82f, 5.52f}, {3.65f, 5.48f},
                {3.68f, 6.48f}, {2.87f, 6.52f}}, mx), 2.3500001f, 2.67f, MOUNT, true);
        }
        // Mount quads have no span position, so d and s are 0.
        for (Quad q : out) {
            q.d = 0f; q.s = 0f; q.kind = KIND[q.mat];
            // Band faces and the inset's side walls keep MOUNT. The inset top becomes LIGHT and
            // the plate GOLD, so those two keep their own UVs.
            if (q.mat == MOUNT)
                for (int j = 0; j < 4; j++) {
                    // Planar UV: x from -4 to 4 and y from 3.5 to 11.5 map to the region, clamped.
                    // For example, point (2.6, 5.9) lands at 82.5% across and 30% down.
                    q.u[j] = reg[0] + (reg[2] - reg[0]) * clamp01((q.x[j] + 4f) / 8f);
                    q.v[j] = reg[1] + (reg[3] - reg[1]) * clamp01((q.y[j] - 3.5f) / 8f);
                }
            finish(q);
        }
        return out;
    }

    /**
     * Scales x in place and returns the same array, so the caller's array changes.
     */
    static float[][] mirror(float[][] poly, float mx) {
        for (float[] q : poly) q[0] *= mx;
        return poly;
    }

    static void bandOnBack(List<Quad> out, float[][] pts, float mx, float w, float hz) {
        // Four points give three pieces. Consecutive points must differ, or the length l is zero
        // and the offsets become NaN.
        for (int i = 0, n = pts.length; i + 1 < n; i++) {
            float x0 = pts[i][0] * mx, y0 = pts[i][1];
            float x1 = pts[i + 1][0] * mx, y1 = pts[i + 1][1];
            float dx = x1 - x0, dy = y1 - y0;
            float l = (float) Math.sqrt(dx * dx + dy * dy);
            // offset perpendicular to the path; the last piece narrows
            float px = -dy / l * w * 0.5f, py = dx / l * w * 0.5f;
            // Only the final piece's far end shrinks, to 35% width.
            float wTaper = i == n - 2 ? 0.35f : 1.0f;
            float[][] poly = {{x0 - px, y0 - py}, {x0 + px, y0 + py}, {x1 + px * wTaper, y1 + py * wTaper}, {x1 - px * wTaper, y1 - py * wTaper}};
            // Each piece is a slab from z = 2.35 to 2.45 + hz, e.g. 2.52 for hz = 0.07.
            prismBack(out, poly, 2.3500001f, 2.45f + hz, MOUNT, false);
        }
    }

    /** Flat prism in armour x/y over z0..z1: a top face plus outward side walls. */
    static void prismBack(List<Quad> out, float[][] poly, float z0, float z1, int mat, boolean light) {
        // Only the top face and side walls are built, with no face at z0.
        int n = poly.length;
        // With light, the top face uses the LIGHT region and material and is marked glowing. The
        // walls below still use mat's region.
        float[] reg = light ? REG[LIGHT] : REG[mat];
        // Fans from poly[0] two vertices at a time. A four-point polygon gives one quad. With an
        // odd leftover, c repeats the last vertex, giving a triangle-shaped quad.
        for (int i = 1; i + 1 < n; i += 2) {
            Quad q = new Quad();
            int c = Math.min(i + 2, n - 1);
            float[][] c4 = {poly[0], poly[i], poly[i + 1], poly[c]};
            // Top UVs go to the region's four corners in corner order, whatever the polygon's
            // shape.
            for (int j = 0; j < 4; j++) corner(q, j, c4[j][0], c4[j][1], z1,
                    0, 0, 1, reg[0] + (reg[2] - reg[0]) * (j == 1 || j == 2 ? 1 : 0),
                    reg[1] + (reg[3] - reg[1]) * (j >= 2 ? 1 : 0));
            q.mat = light ? LIGHT : mat; q.glow = light; out.add(q);
        }
        // Vertex average, used only to choose which way each wall normal points.
        float cx = 0f, cy = 0f; for (float[] p : poly) { cx += p[0] / n; cy += p[1] / n; }
        for (int i = 0; i < n; i++) {
            float[] a = poly[i], b = poly[(i + 1) % n];
            float ex = b[0] - a[0], ey = b[1] - a[1], l = (float) Math.sqrt(ex * ex + ey * ey);
            if (l < .0001f) continue;
            // Edge perpendicular, flipped if it points toward the centroid. Walls then face
            // outward whatever the polygon's winding, as long as it is convex around that
            // centroid.
            float nx = ey / l, ny = -ex / l;
            if (nx * ((a[0] + b[0]) * .5f - cx) + ny * ((a[1] + b[1]) * .5f - cy) < 0f) { nx = -nx; ny = -ny; }
            Quad q = new Quad(); float[] r = REG[mat];
            // Walls sample a 0.01 square at the region's corner, giving a nearly flat colour.
            corner(q, 0, a[0], a[1], z0, nx, ny, 0, r[0], r[1]); corner(q, 1, b[0], b[1], z0, nx, ny, 0, r[0] + .01f, r[1]);
            corner(q, 2, b[0], b[1], z1, nx, ny, 0, r[0] + .01f, r[1] + .01f); corner(q, 3, a[0], a[1], z1, nx, ny, 0, r[0], r[1] + .01f);
            q.mat = mat; out.add(q);
        }
    }

    /** Extrude an armour x/y polygon through z. Caps fan-triangulate; walls keep outward winding. */
    static void prism(List<Quad> out, float[][] poly, float z0, float z1, int mat, boolean glow) {
        // Like prismBack, but builds both caps and textures caps and walls from the polygon's
        // bounding box.
        int n = poly.length; float[] reg = REG[mat];
        float minX = 1e9f, maxX = -1e9f, minS = 1e9f, maxS = -1e9f;
        for (float[] p : poly) { minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]); minS = Math.min(minS, p[1]); maxS = Math.max(maxS, p[1]); }
        // Floors keep the UV divisions finite for a polygon with no extent in x or y.
        float wx = Math.max(.0001f, maxX - minX), ws = Math.max(.0001f, maxS - minS);
        for (int f = 0; f < 2; f++) {
            // Pass 0 builds the top at z1 facing +z. Pass 1 builds the bottom at z0 facing -z,
            // using the same fan.
            float z = f == 0 ? z1 : z0, nz = f == 0 ? 1f : -1f;
            for (int i = 1; i + 1 < n; i += 2) {
                int c = Math.min(i + 2, n - 1); float[][] c4 = {poly[0], poly[i], poly[i + 1], poly[c]};
                Quad q = new Quad();
                for (int j = 0; j < 4; j++) {
                    float u = reg[0] + (reg[2] - reg[0]) * (c4[j][0] - minX) / wx, v = reg[1] + (reg[3] - reg[1]) * (c4[j][1] - minS) / ws;
                    corner(q, j, c4[j][0], c4[j][1], z, 0, 0, nz, u, v);
                }
                q.mat = mat; q.glow = glow; out.add(q);
            }
        }
        float cx = 0f, cs = 0f; for (float[] p : poly) { cx += p[0] / n; cs += p[1] / n; }
        for (int i = 0; i < n; i++) {
            float[] a = poly[i], b = poly[(i + 1) % n]; float ex = b[0] - a[0], ey = b[1] - a[1], l = (float) Math.sqrt(ex * ex + ey * ey);
            if (l < .0001f) continue;
            float nx = ey / l, ny = -ex / l; if (nx * ((a[0] + b[0]) * .5f - cx) + ny * ((a[1] + b[1]) * .5f - cs) < 0f) { nx = -nx; ny = -ny; }
            // Walls use a thin u band at 2% to 6% of the region. v follows each end's y within the
            // bounding box.
            Quad q = new Quad(); float u0 = reg[0] + (reg[2] - reg[0]) * .02f, u1 = reg[0] + (reg[2] - reg[0]) * .06f;
            float va = reg[1] + (reg[3] - reg[1]) * (a[1] - minS) / ws, vb = reg[1] + (reg[3] - reg[1]) * (b[1] - minS) / ws;
            corner(q,0,a[0],a[1],z0,nx,ny,0,u0,va); corner(q,1,b[0],b[1],z0,nx,ny,0,u0,vb); corner(q,2,b[0],b[1],z1,nx,ny,0,u1,vb); corner(q,3,a[0],a[1],z1,nx,ny,0,u1,va);
            q.mat = mat; out.add(q);
        }
    }

    /** Loft ring sections with smooth per-vertex normals; v runs from s0 to s1. */
    static void lofted(List<Quad> out, float[][][] p, List<Float> st, float[] reg, int mat, float s0, float s1) {
        // Smooth normals: the cross product of the ring tangent (next minus previous point) and
        // the span tangent (next minus previous station, clamped at the ends).
        int ns = p.length, kn = p[0].length;
        float[][][] n = new float[ns][kn][3]; float[] centre = new float[3];
        for (int i = 0; i < ns; i++) {
            mean(p[i], centre);
            for (int k = 0; k < kn; k++) {
                float[] nn = cross(sub(p[i][(k + 1) % kn], p[i][(k - 1 + kn) % kn]), sub(p[Math.min(ns - 1, i + 1)][k], p[Math.max(0, i - 1)][k]));
                // Flipped to point away from the ring's centre. A zero-length result, as at a
                // spike's collapsed tip, falls back to +y.
                orient(nn, p[i][k], centre); if (!unit(nn)) nn = new float[]{0, 1, 0}; n[i][k] = nn;
            }
        }
        for (int i = 0; i + 1 < ns; i++) {
            // v maps each station's y from s0 to s1, clamped. s1 must differ from s0.
            float va = reg[1] + (reg[3] - reg[1]) * clamp01((st.get(i) - s0) / (s1 - s0));
            float vb = reg[1] + (reg[3] - reg[1]) * clamp01((st.get(i + 1) - s0) / (s1 - s0));
            for (int k = 0; k < kn; k++) {
                // u advances by 1/kn per ring point, so the closing face runs from (kn-1)/kn to 1.
                int k1 = (k + 1) % kn; float ua = reg[0] + (reg[2] - reg[0]) * k / kn, ub = reg[0] + (reg[2] - reg[0]) * (k + 1) / kn;
                Quad q = new Quad(); float[][] c = {p[i][k], p[i][k1], p[i + 1][k1], p[i + 1][k]}; float[][] cn = {n[i][k], n[i][k1], n[i + 1][k1], n[i + 1][k]};
                float[] us = {ua, ub, ub, ua}, vs = {va, va, vb, vb};
                for (int j = 0; j < 4; j++) corner(q, j, c[j][0], c[j][1], c[j][2], cn[j][0], cn[j][1], cn[j][2], us[j], vs[j]);
                q.mat = mat; out.add(q);
            }
        }
    }

    /**
     * Flat shading: one normal per quad. pu[i] needs kn + 1 entries and pv one per station, both
     * as fractions of the region.
     */
    static void loftFlat(List<Quad> out, float[][][] p, float[][] pu, float[] pv, float[] reg, int mat) {
        int ns = p.length, kn = p[0].length; float[] a = new float[3], b = new float[3];
        for (int i = 0; i + 1 < ns; i++) {
            mean(p[i], a); mean(p[i + 1], b); float va = reg[1] + (reg[3] - reg[1]) * pv[i], vb = reg[1] + (reg[3] - reg[1]) * pv[i + 1];
            for (int k = 0; k < kn; k++) {
                int k1 = (k + 1) % kn; float[][] c = {p[i][k], p[i][k1], p[i + 1][k1], p[i + 1][k]}; float[] f = faceNormal(c);
                float[] m = {(c[0][0] + c[1][0] + c[2][0] + c[3][0]) * .25f, (c[0][1] + c[1][1] + c[2][1] + c[3][1]) * .25f, (c[0][2] + c[1][2] + c[2][2] + c[3][2]) * .25f};
                // Oriented away from the midpoint of the two ring centres. This points outward
                // when each section is roughly convex around its mean.
                orient(f, m, new float[]{(a[0] + b[0]) * .5f, (a[1] + b[1]) * .5f, (a[2] + b[2]) * .5f});
                float du = reg[2] - reg[0]; float[] uu = {reg[0] + du * pu[i][k], reg[0] + du * pu[i][k + 1], reg[0] + du * pu[i + 1][k + 1], reg[0] + du * pu[i + 1][k]}, vv = {va, va, vb, vb};
                Quad q = new Quad(); for (int j = 0; j < 4; j++) corner(q, j, c[j][0], c[j][1], c[j][2], f[0], f[1], f[2], uu[j], vv[j]); q.mat = mat; out.add(q);
            }
        }
    }

    /**
     * Like loftFlat, but u comes from one shared us array (kn + 1 entries) and v from vt per
     * station.
     */
    static void loftFixed(List<Quad> out, float[][][] p, float[] reg, int mat, float[] us, float[] vt) {
        int ns = p.length, kn = p[0].length; float[] centre = new float[3];
        for (int i = 0; i + 1 < ns; i++) {
            float va = reg[1] + (reg[3] - reg[1]) * vt[i], vb = reg[1] + (reg[3] - reg[1]) * vt[i + 1]; mean(p[i], centre);
            for (int k = 0; k < kn; k++) {
                int k1 = (k + 1) % kn; float[][] c = {p[i][k], p[i][k1], p[i + 1][k1], p[i + 1][k]}; float[] f = faceNormal(c);
                float[] m = {(c[0][0] + c[1][0] + c[2][0] + c[3][0]) * .25f, (c[0][1] + c[1][1] + c[2][1] + c[3][1]) * .25f, (c[0][2] + c[1][2] + c[2][2] + c[3][2]) * .25f};
                // The reference point takes the ring centre's x and z at the quad's own y, so only
                // sideways offset sets the direction.
                orient(f, m, new float[]{centre[0], m[1], centre[2]});
                float ua = reg[0] + (reg[2] - reg[0]) * us[k], ub = reg[0] + (reg[2] - reg[0]) * us[k + 1]; float[] uu = {ua, ub, ub, ua}, vv = {va, va, vb, vb};
                Quad q = new Quad(); for (int j = 0; j < 4; j++) corner(q, j, c[j][0], c[j][1], c[j][2], f[0], f[1], f[2], uu[j], vv[j]); q.mat = mat; out.add(q);
            }
        }
    }

    static void cap(List<Quad> out, float[][] sec, float[] reg, int mat, boolean end) {
        // Normal is fixed at ±y, so the section must lie in a constant-y plane, as every loft
        // station here does.
        float[] c = new float[3]; mean(sec, c); int kn = sec.length; float ny = end ? 1f : -1f;
        // Each quad is the centre plus three consecutive ring points. A six-point section gets
        // three quads that tile it.
        for (int k = 0; k < kn; k += 2) {
            Quad q = new Quad(); float[] a = sec[k], b = sec[(k + 1) % kn], d = sec[(k + 2) % kn];
            // One UV point at the region's middle, just inside the v end that matches the cap's
            // end, so the cap is flat-coloured.
            float u = reg[0] + (reg[2] - reg[0]) * .5f, v = end ? reg[3] - .002f : reg[1] + .002f;
            corner(q, 0, c[0], c[1], c[2], 0, ny, 0, u, v); corner(q, 1, a[0], a[1], a[2], 0, ny, 0, u, v);
            corner(q, 2, b[0], b[1], b[2], 0, ny, 0, u, v); corner(q, 3, d[0], d[1], d[2], 0, ny, 0, u, v);
            q.mat = mat; out.add(q);
        }
    }

    static void tube(List<Quad> out) {
        float len = LEN[UPPER];
        int n = SEGS.length;
        // Segment i runs from t0 to just past the next segment's start. Example i = 2: t0 = 0.58,
        // t1 = 0.695, k = 0.88, mouth radius ≈ 0.686, y from 8.7 to about 10.43.
        for (int i = 0; i < n; i++) {
            float t0 = SEGS[i], t1 = i + 1 < n ? SEGS[i + 1] + SEG_HOOD : 0.93f;
            float k = segK(i);
            float rMouth = TUBE_R * k;
            float cx = tubeX(t0);
            // Narrow end at 70% of the mouth radius, with the same wall formula mouthJets uses.
            ringSeg(out, cx, t0 * len, t1 * len, rMouth * 0.7f, rMouth, 0.12f * k + 0.03f);
        }
        // glowing cap inside the last segment
        int last = n - 1;
        // 30% of the way from the last segment's start to 0.93: t ≈ 0.853, y ≈ 12.8.
        float sl = lerp(SEGS[last], 0.93f, 0.3f) * len;
        // 0.78 * 0.7 * 0.7 * 0.75 ≈ 0.287.
        float rl = TUBE_R * segK(last) * 0.7f * 0.75f;
        float[][] ring = new float[12][3];
        float cx = tubeX(SEGS[last]);
        for (int j = 0; j < 12; j++) {
            double a = j * Math.PI * 2 / 12;
            ring[j][0] = cx + rl * 1.1f * (float) Math.cos(a);
            ring[j][1] = sl;
            ring[j][2] = rl * (float) Math.sin(a);
        }
        // capRing sets LIGHT but not glow, so only the quads it just appended are marked glowing
        // here.
        int before = out.size();
        capRing(out, ring, sl, 1f);
        for (int m = before; m < out.size(); m++) out.get(m).glow = true;
    }

    /** Per-segment mouth radius multiplier. */
    static float segK(int i) { return lerp(1f, .7f, i / (float) (SEGS.length - 1)); }

    /** Centre line x of the tube at span fraction t. */
    static float tubeX(float t) { float s0 = Math.min(t, PANEL_END);
        // xIn + xOut is exactly 0, so this always returns TUBE_X (-0.35) whatever t is.
        return (xIn(s0) + xOut(s0)) * 0.5f + TUBE_X; }

    /**
     * One tube segment: the outer wall flares from the narrow end to a toothed mouth,
     * then the inner wall runs back to the narrow end.
     */
    static void ringSeg(List<Quad> out, float cx, float sNarrow, float sMouth,
                        float rNarrow, float rMouth, float wall) {
        // +1 when the mouth lies further along +y than the narrow end. It orients the teeth and
        // the wall normals.
        float dir = Math.signum(sMouth - sNarrow);
        // Profile entries are {s, radius, v, tooth flag}. The flag is 1 only on mouth rows, which
        // get teeth.
        List<float[]> pr = new ArrayList<>();
        int no = 6;
        for (int i = 0; i <= no; i++) {
            float f = i / (float) no;
            float rm = rNarrow + (rMouth - rNarrow) * 0.35f;
            // The radius reaches 35% of the flare by 80% of the length, then opens to the full
            // mouth over the last 20%, giving a bell.
            float r = f < 0.8f ? lerp(rNarrow, rm, f / 0.8f) : lerp(rm, rMouth, (f - 0.8f) / 0.2f);
            pr.add(new float[]{lerp(sNarrow, sMouth, f), r, 0.58f * f,
                    i == no ? 1f : 0f});
        }
        // Lip point on the mouth plane, 1.6 walls inside the rim. Its flag is 1, so the inner edge
        // is toothed too.
        pr.add(new float[]{sMouth, rMouth - wall * 1.6f, 0.62f, 1f});
        int ni = 4;
        for (int i = 1; i <= ni; i++) {
            float f = i / (float) ni, s = lerp(sMouth, sNarrow, f);
            // The exponent 0.6 draws the inner wall inward quickly near the mouth, ending one wall
            // thickness inside the narrow radius.
            float rIn = lerp(rMouth - wall * 1.6f, rNarrow - wall, (float) Math.pow(f, 0.6));
            pr.add(new float[]{s, rIn, lerp(0.66f, 0.97f, f), 0f});
        }
        // 7 outer + 1 lip + 4 inner = 12 profile rows, each a 12-point ring.
        int np = pr.size(), kn = 12;
        float tooth = rMouth * 0.42f;
        float[][][] p = new float[np][kn][3];
        for (int a = 0; a < np; a++) {
            float[] q = pr.get(a);
            for (int j = 0; j < kn; j++) {
                double th = j * Math.PI * 2 / kn;
                // Even ring points extend a full tooth (42% of the mouth radius) along dir and odd
                // ones 12% of it. Rows with flag 0 are not shifted.
                float reach = (j % 2 == 0 ? 1f : 0.12f) * tooth * q[3];
                // x is stretched by 1.1, making each ring an ellipse. tubeX and the jet methods
                // apply the same stretch.
                p[a][j][0] = cx + q[1] * 1.1f * (float) Math.cos(th);
                p[a][j][1] = q[0] + dir * reach;
                p[a][j][2] = q[1] * (float) Math.sin(th);
            }
        }
        float[] reg = REG[SCALE];
        for (int a = 0; a < np; a++) {
            // The last inner row wraps to row 0, closing the profile at the narrow end.
            int b = (a + 1) % np;
            float[] q0 = pr.get(a), q1 = pr.get(b);
            float ds = q1[0] - q0[0], dr = q1[1] - q0[1];
            float nl = (float) Math.sqrt(ds * ds + dr * dr);
            // Skips profile steps with no length, such as the mouth and lip rows when the wall
            // rounds to zero.
            if (nl < 1e-5f)
                continue;
            float ns = -dir * dr / nl, nr = dir * ds / nl;   // outward, in the (s,r) plane
            // The wrap-around face ends at v 0.99 instead of row 0's v of 0, so it doesn't stretch
            // back across the whole texture.
            float v0 = q0[2], v1 = b == 0 ? 0.99f : q1[2];
            for (int j = 0; j < kn; j++) {
                int j1 = (j + 1) % kn;
                double t0 = j * Math.PI * 2 / kn,
                        t1 = (j + 1) * Math.PI * 2 / kn;
                float[][] c = {p[a][j], p[a][j1], p[b][j1], p[b][j]};
                double[] ths = {t0, t1, t1, t0};
                float[] vs = {v0, v0, v1, v1};
                Quad qd = new Quad();
                for (int m = 0; m < 4; m++) {
                    float cth = (float) Math.cos(ths[m]), sth = (float) Math.sin(ths[m]);
                    float u = (m == 1 || m == 2) ? (j + 1) / (float) kn : j / (float) kn;
                    // Normal built from the circle angle and the profile's (s, r) normal. The 1.1
                    // x-stretch does not enter it.
                    corner(qd, m, c[m][0], c[m][1], c[m][2], nr * cth, ns, nr * sth,
                            reg[0] + (reg[2] - reg[0]) * u, reg[1] + (reg[3] - reg[1]) * vs[m]);
                }
                qd.mat = SCALE;
                qd.glow = true;
                out.add(qd);
            }
        }
    }

    /** Fan cap over a ring lying at span {@code s}, facing {@code dir} along y. */
    static void capRing(List<Quad> out, float[][] sec, float s, float dir) {
        // Fan like cap(), but every point is forced onto y = s. The ring maps to the corners of
        // the LIGHT region and the centre to its middle.
        float[] c = new float[3]; mean(sec, c); int kn = sec.length; float[] r = REG[LIGHT];
        for (int k = 0; k < kn; k += 2) {
            Quad q = new Quad(); float[] a = sec[k], b = sec[(k + 1) % kn], d = sec[(k + 2) % kn];
            float uc = (r[0] + r[2]) * .5f, vc = (r[1] + r[3]) * .5f;
            corner(q, 0, c[0], s, c[2], 0, dir, 0, uc, vc);
            corner(q, 1, a[0], s, a[2], 0, dir, 0, r[0], r[1]);
            corner(q, 2, b[0], s, b[2], 0, dir, 0, r[2], r[1]);
            corner(q, 3, d[0], s, d[2], 0, dir, 0, r[2], r[3]);
            q.mat = LIGHT; out.add(q);
        }
    }

    /** Five tapered spikes around the last tube mouth, all leaning aft. */
    static void crown(List<Quad> out) {
        float len = LEN[UPPER]; int last = SEGS.length - 1; float k = segK(last);
        // r0 = 0.78 * 0.7 * 0.92 ≈ 0.502. Spikes start 0.1 before the tube end at 0.93 * 15, i.e.
        // y = 13.85.
        float r0 = TUBE_R * k * 0.92f, s0 = 0.93f * len - 0.10f;
        float cx = tubeX(SEGS[last]);
        for (int j = 0; j < 5; j++) {
            // Spike 0 sits at 180 degrees (the -x side) and is longest at 1.7. Spikes 1 and 4 are
            // 1.25, and 2 and 3 are 0.95, at 72-degree steps.
            double a = Math.PI + j * Math.PI * 2 / 5.0;
            float ox = (float) Math.cos(a), oz = (float) Math.sin(a);
            float lenSp = j == 0 ? 1.7f : j == 1 || j == 4 ? 1.25f : 0.95f;
            float hw = 0.20f, hh = 0.12f;
            // fixed aft-leaning axis for every spike
            float ax = .3f * ox, ay = 1f, az = .3f * oz;
            float al = (float) Math.sqrt(ax * ax + ay * ay + az * az); ax /= al; ay /= al; az /= al;
            // Tangent around the ring in the x-z plane. With the radial (ox, oz) it sets the
            // diamond section.
            float tx = -oz, tz = ox;
            int ns = 5; float[][][] p = new float[ns][4][3];
            for (int i = 0; i < ns; i++) {
                float f = i / (float) (ns - 1), d = lenSp * f;
                // The section shrinks linearly to a point at the last station, where lofted's
                // normal fallback applies.
                float w = hw * (1f - f), h = hh * (1f - f);
                float bx = cx + r0 * 1.1f * ox + ax * d, by = s0 + ay * d, bz = r0 * oz + az * d;
                float[][] sec = {{w, 0f}, {0f, h}, {-w, 0f}, {0f, -h}};
                for (int m = 0; m < 4; m++) { p[i][m][0] = bx + tx * sec[m][0] + ox * sec[m][1]; p[i][m][1] = by; p[i][m][2] = bz + tz * sec[m][0] + oz * sec[m][1]; }
            }
            List<Float> st = new ArrayList<>();
            // Station y values, which lofted maps onto the SCALE region's v range.
            for (int i = 0; i < ns; i++) st.add(s0 + ay * lenSp * i / (ns - 1));
            lofted(out, p, st, REG[SCALE], SCALE, st.get(0), st.get(ns - 1));
        }
    }

    /** Red strip outboard of the slot, tapering toward its end; also builds the slot walls. */
    static void redOuter(List<Quad> out) {
        float len = LEN[UPPER];
        // Strip runs from y = -1.6 to 0.68 * 15 = 10.2.
        float sp = .68f * len, s0 = -1.6f;
        int ns = 24;
        float[][][] p = new float[ns][5][3];
        float[][] pu = new float[ns][];
        float[] pv = new float[ns];
        for (int i = 0; i < ns; i++) {
            // The easing's slope is 1.35 at the root and 0.65 at the end, so stations bunch about
            // twice as densely near the taper.
            float f = i / (float) (ns - 1), s = s0 + (sp - s0) * (1f - (1f - f) * (1f - f)*.35f - (1f - f)*.65f);
            // tb is the fraction along the strip and t the fraction of the wing span, both floored
            // at 0.
            float tb = Math.max(0f, s) / sp, t = Math.max(0f, s) / len;
            // Full width 1.1 until 72% along, then falling to 0 at the end, floored at 0.02.
            // Example: tb = 0.86 gives 0.5^1.25 ≈ 0.42, so width ≈ 0.64.
            float w = Math.max(.02f, 1.10f * (tb < .72f ? 1f : Math.max(0f, 1f - (float)Math.pow((tb - .72f) / .28f, 1.25))));
            // 0.04 taller than the panel. Past 85% the height smoothsteps down to 45%.
            float h = (panelH(t) + .04f) * (tb > .85f ? 1f - .55f * smooth(.85f , 1f, tb) : 1f);
            // Inner face sits 0.5 out from the panel's outer edge, leaving the slot.
            float xi = panelOuter(t) + .5f, xo = xi + w, bev = Math.min(.12f, w * .3f);
            float[][] sec = {{xo, 0f}, {xo - bev, h}, {xi, h}, {xi, -h}, {xo - bev, -h}};
            for (int k = 0; k < 5; k++) { p[i][k][0] = sec[k][0]; p[i][k][1] = s; p[i][k][2] = sec[k][1]; }
            pu[i] = new float[]{0f, .12f, .42f, .58f, .88f, 1f};
            pv[i] = f;
        }
        loftFlat(out, p, pu, pv, REG[RED], RED);
        cap(out, p[0], REG[RED], RED, false);
        // The walls are sized from panelOuter and the 0.5 gap, so they are built alongside the
        // strip that bounds the slot.
        slotWalls(out);
    }

    /** Panel's outer edge, pulled in past the first segment so it clears the tube. */
    static float panelOuter(float t) {
        // Up to the first segment, the edge is the plain panel half-width.
        float base = xOut(t);
        if (t <= SEGS[0])
            return base;
        // Same 1 to 0.7 taper as segK, but continuous in t.
        float k = lerp(1f, .7f, clamp01((t - SEGS[0]) /
                (SEGS[SEGS.length - 1] - SEGS[0])));
        // Target lies 60% of the local tube radius out from the tube axis. Example t = 0.74: k =
        // 0.76, so target ≈ -0.35 + 0.356 = 0.006.
        float target = Math.min(base, tubeX(t) + TUBE_R * k * 0.60f);
        // Smoothstep over t 0.42 to 0.56 pulls the edge from the half-width to that target,
        // narrowing the panel where the tube runs.
        return lerp(base, target, smooth(SEGS[0], SEGS[0] + 0.14f, t));
    }

    // ---- primitives -------------------------------------------------------------

    static void corner(Quad q, int j, float x, float y, float z, float nx, float ny, float nz, float u, float v) {
        // The normal is normalized here, so callers may pass unnormalized vectors. A near-zero
        // normal is replaced by +z.
        q.x[j] = x; q.y[j] = y; q.z[j] = z; float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1e-6f) { nx = 0f; ny = 0f; nz = 1f; l = 1f; } q.nx[j] = nx / l; q.ny[j] = ny / l; q.nz[j] = nz / l; q.u[j] = u; q.v[j] = v;
    }

    /**
     * h hashes the bit patterns of two sums from the first corner, so identical geometry gives
     * identical h. tri returns twice a triangle's area, hence the 0.5.
     */
    static void finish(Quad q) { q.h = hash(Float.floatToIntBits(q.x[0] * 31f + q.y[0] * 7f), Float.floatToIntBits(q.z[0] + q.u[0] + q.mat)); q.area = .5f * (tri(q, 0, 1, 2) + tri(q, 0, 2, 3)); }

    static float[] sub(float[] a, float[] b) { return new float[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    static float[] cross(float[] a, float[] b) { return new float[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]}; }
    /**
     * Returns false and leaves the vector untouched when its length is below 1e-7.
     */
    static boolean unit(float[] v) { float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]); if (l < 1e-7f) return false; v[0] /= l; v[1] /= l; v[2] /= l; return true; }
    /**
     * Flips n so it points away from c, judged by the sign of n·(p − c).
     */
    static void orient(float[] n, float[] p, float[] c) { float dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2]; if (n[0] * dx + n[1] * dy + n[2] * dz < 0f) { n[0] = -n[0]; n[1] = -n[1]; n[2] = -n[2]; } }
    /**
     * Average of the points. An empty array gives NaN.
     */
    static void mean(float[][] pts, float[] out) { out[0] = 0f; out[1] = 0f; out[2] = 0f; for (float[] p : pts) { out[0] += p[0]; out[1] += p[1]; out[2] += p[2]; } out[0] /= pts.length; out[1] /= pts.length; out[2] /= pts.length; }
    /**
     * The cross product of the two diagonals is normal to a planar quad. A degenerate quad falls
     * back to +z.
     */
    static float[] faceNormal(float[][] c) { float[] a = sub(c[2], c[0]), b = sub(c[3], c[1]), n = cross(a, b); return unit(n) ? n : new float[]{0, 0, 1}; }
    static float clamp01(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * Magnitude of the cross product of two edges from corner a, twice the triangle's area.
     */
    static float tri(Quad q, int a, int b, int c) { float ax = q.x[b] - q.x[a], ay = q.y[b] - q.y[a], az = q.z[b] - q.z[a], bx = q.x[c] - q.x[a], by = q.y[c] - q.y[a], bz = q.z[c] - q.z[a]; float cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx; return (float) Math.sqrt(cx * cx + cy * cy + cz * cz); }
    /** Stable [0,1) hash of two ints. */
    public static float hash(int a, int b) {
        // Multiply-xor mixing, so nearby inputs spread across the range.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // The low 24 bits over 2^24: values fit a float exactly, so the result is never rounded up
        // to 1.
        return (h & 0xFFFFFF) / 16777216f;
    }
}
