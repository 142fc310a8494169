package dev.brivilia.client;

import dev.brivilia.item.SuitStyle;

public final class SuitRelief26 {

    static final class Block {
        final float t0, t1;
        /** Section planes across the part. */
        final float[] s;
        /** Section planes down the part. */
        final float[] t;

        /** Per-block warp flags. */
        final boolean[] warp;

        // Section planes merged with whole display steps.
        final float[] sx;
        final float[] tx;

        Block(float t0, float t1, float[] s, float[] t, boolean[] warp) {
            this.t0 = t0;
            this.t1 = t1;
            this.s = s;
            this.t = t;
            this.warp = warp;
            // s needs at least one plane, because its first and last entries bound the across
            // merge and an empty s throws. t may be empty (several blocks pass of()) since t0 and
            // t1 bound the down merge.
            this.sx = merge(s[0], s[s.length - 1], s, range(0f, 8f, 1f));
            this.tx = merge(t0, t1, t, range(0f, 12f, 1f));
        }
    }

    /**
     * Relief profile for the ABSOLUTE suit style.
     */
    static final class PAbsolute extends Profile {

        // Limb side ids.
        static final int S_ARM_OUTER = 1, S_ARM_FRONT = 2, S_ARM_INNER = 3, S_ARM_BACK = 4;
        static final int S_LEG_OUTER = 5, S_LEG_FRONT = 6, S_LEG_INNER = 7, S_LEG_BACK = 8;

        /** Flame band range along the arms and legs. */
        static final double ARM_LAVA0 = 7.2, ARM_LAVA1 = 9.9;
        static final double LEG_LAVA0 = 7.35, LEG_LAVA1 = 11.6;

        static final double DBT = 7.75;   // waist line on the torso

        /** Shield outline points. */
        static final float[][] SHIELD_ABS = {
                {2.495f, 1.2f}, {5.505f, 1.2f}, {6.15f, 2.05f},
                {4.0f, 4.35f}, {1.85f, 2.05f}};

        PAbsolute() {
            super(SuitStyle.ABSOLUTE, SHIELD_ABS,
                    4, 2.3665f, 0.1f, 1 / 16f, 0.085f, 0.135f,
                    new float[]{1.75f, 6.25f, 1.1f, 4.45f},
                    false);
            this.glow = new float[2][3][];
            // Index 0 is the regular model and index 1 the slim one. Only the second and sixth
            // entries of row 0 differ, each 2 smaller for slim.
            for (int si = 0; si < 2; si++) {
                boolean slim = si == 1;
                this.glow[si][0] = new float[]{40, slim ? 54 : 56, 25.75f, 29.88f,
                        32, slim ? 46 : 48, 57.75f, 61.88f};
                this.glow[si][1] = new float[]{21, 27, 28.44f, 30.94f};
                this.glow[si][2] = new float[]{
                        0, 16, 26.44f, 31.66f,
                        16, 32, 58.44f, 63.66f};
            }
            this.glowPlate = new float[]{22.78f, 25.88f, 21.38f, 23.84f};
        }

        // Arms keep a fixed inset down to t = 10; the torso has none; legs follow legSink.
        @Override
        float band(int part, float t) {
            if (part == 1 || part == 2) {
                // Past t = 10 the fixed 0.04 inset is scaled by ramp() between 10 and 10.15.
                return t <= 10f ? 0.04f : 0.04f * ramp(t, 10.15f, 10f);
            }
            if (part == 0) {
                return 0f;
            }
            return legSink(t);
        }

        // Legs get a raised kind-1 cap and a sunken one otherwise; arms a small kind-0 cap.
        @Override
        float cap(int part, int kind) {
            if (part == 3 || part == 4) {
                return kind == 1 ? 0.06f : -0.04f;
            }
            if (kind == 0 && (part == 1 || part == 2)) {
                return 0.04f;
            }
            return 0f;
        }

        @Override
        float local(int part, int kind, float s, float t, float w, float h) {
            if (part == 0) {
                return switch (kind) {
                    case 2 -> (float) side(s, t);
                    case 3 -> (float) front(s, t);
                    case 4 -> (float) side(4.0 - s, t);
                    case 5 -> (float) back(s, t);
                    default -> 0f;   // other torso faces stay flat
                };
            }
            if (part == 1 || part == 2) {
                boolean left = part == 2;
                // The left limb reads s mirrored across its width so one set of arm and leg
                // profiles serves both sides.
                float sx = left ? w - s : s;
                return (float) arm(limbKind(kind, left), sx, t, w);
            }
            boolean left = part == 4;
            float sx = left ? w - s : s;
            return (float) leg(limbKind(kind, left), sx, t);
        }

        // ---- Collar: front edge dips toward the sides, back edge is flat ---------------

        static double collar(double x, double t, boolean front) {
            if (t <= 0.05 || x <= 1.6 || x >= 6.4) {
                return 0;
            }
            double yb = 0.65;
            if (front) {
                double u = PH.clamp((x - 4.0) * 0.5, -1, 1);
                double u2 = u * u;
                // The front edge sits at yb = 0.86 at x = 4. At |u| = 1 (x at or beyond 2 and 6)
                // it is 0.86 - 0.2 - 0.11 = 0.55. The back edge stays at 0.65.
                yb = 0.86 - 0.2 * u2 - 0.11 * u2 * u2;
            }
            if (t >= yb) {
                return 0;
            }
            return 0.24 * PH.smooth((t - 0.05) / 0.25) * PH.smooth((yb - t) / 0.25)
                    * PH.smooth((x - 1.6) / 0.5) * PH.smooth((6.4 - x) / 0.5);
        }

        // ---- Chest: pectorals -----------------------------------------------------------

        // m = distance from the body midline; nothing rises within 0.45 of it.
        static double pecs(double m, double t) {
            if (m <= 0.45) {
                return 0;
            }
            double line = PH.lineY(PEC, m);
            if (t >= line) {
                return 0;
            }
            return 0.24 * PH.gauss((m - 1.95) / 1.45, (t - 2.85) / 1.3)
                    * PH.smooth((line - t) / 0.45) * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9);
        }

        static final double[][] PEC = {{0.0, 4.0}, {0.5, 4.28}, {1.0, 4.48}, {1.6, 4.58},
                {2.2, 4.52}, {2.8, 4.3}, {3.3, 4.0}, {3.7, 3.72}, {4.0, 3.55}};

        // ---- Stomach: 2 x 3 ab pillows --------------------------------------------------

        static double abs(double x, double t) {
            if (t <= 4.55 || t >= 7.62 || x <= 2.1 || x >= 5.9) {
                return 0;
            }
            // A flat panel plus the strongest of the six pillows.
            double panel = 0.025 * PH.smooth((x - 2.1) / 0.25) * PH.smooth((5.9 - x) / 0.25)
                    * PH.smooth((t - 4.55) / 0.25) * PH.smooth((7.62 - t) / 0.12);
            double pad = 0;
            for (double[] cx : ABS_X) {
                for (double[] cy : ABS_Y) {
                    // Taking the maximum instead of the sum keeps overlapping pillow edges from
                    // stacking above a single pillow's height.
                    pad = Math.max(pad, PH.pillow(x, t, cx[0], cx[1], cy[0], cy[1]));
                }
            }
            return panel + 0.075 * pad;
        }

        static final double[][] ABS_X = {{2.25, 3.86}, {4.14, 5.75}};
        static final double[][] ABS_Y = {{4.68, 5.55}, {5.63, 6.52}, {6.6, 7.52}};

        // ---- Obliques -------------------------------------------------------------------

        static double obliques(double m, double t) {
            if (m <= 0.65 || t <= 4.4 || t >= 7.62) {
                return 0;
            }
            // The oblique centre drifts outward from m = 1.25 at t = 4.6 to 1.5 at t = 7.6.
            double cx = 1.25 + 0.25 * (t - 4.6) / 3.0;
            return 0.06 * PH.gauss((m - cx) / 0.45, (t - 6.0) / 1.1)
                    * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.62 - t) / 0.4) * PH.smooth((t - 4.4) / 0.4);
        }

        // ---- Hip zone below the waist (t > 7.75) ----------------------------------------

        static double lower(double x, double m, double t) {
            if (t <= DBT) {
                return 0;
            }
            double belly = 0.045 * PH.gauss((x - 4.0) / 1.25, (t - 8.9) / 1.0)
                    * PH.smooth((t - DBT - 0.05) / 0.5) * PH.smooth((11.3 - t) / 0.6)
                    * PH.smooth((m - 0.65) / 0.5);
            double hip = m <= 0.65 ? 0 : 0.04 * PH.gauss((m - 1.05) / 0.4, (t - 8.45) / 0.55)
                    * PH.smooth((m - 0.65) / 0.3) * PH.smooth((t - DBT) / 0.35);
            return belly + hip;
        }

        // ---- Front: upper torso above the waist, hips below -----------------------------

        static double front(double x, double t) {
            // m is the distance to the nearer side edge: 0 at x = 0 or 8 and 4 at x = 4. Every
            // m-based term is therefore mirrored across the centre.
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                return collar(x, t, true) + pecs(m, t) + abs(x, t) + obliques(m, t);
            }
            return lower(x, m, t);
        }

        // ---- Back: traps, shoulder blades, lats and spinal erectors ---------------------

        static double back(double x, double t) {
            double m = Math.min(x, 8 - x);
            if (t < DBT) {
                double traps = 0.06 * PH.gauss((x - 4.0) / 1.4, (t - 1.6) / 0.85)
                        * PH.smooth(t / 0.8) * PH.smooth((m - 0.65) / 0.4);
                double scap = 0.11 * PH.gauss((m - 2.35) / 1.15, (t - 2.75) / 1.1)
                        * PH.smooth((m - 0.45) / 0.6) * PH.smooth(t / 0.9) * PH.smooth((5.4 - t) / 0.6);
                double lats = 0.09 * PH.gauss((m - 1.35) / 0.75, (t - 4.9) / 1.5)
                        * PH.smooth((m - 0.65) / 0.35) * PH.smooth((7.6 - t) / 0.4) * PH.smooth(t / 1.5);
                double erect = 0.04 * PH.gauss((m - 3.4) / 0.45, (t - 6.2) / 1.1) * PH.smooth((7.62 - t) / 0.3);
                return collar(x, t, false) + traps + scap + lats + erect;
            }
            return 0.10 * PH.gauss((m - 2.2) / 1.35, (t - 10.2) / 1.25)
                    * PH.smooth((t - DBT - 0.05) / 0.6) * PH.smooth((12 - t) / 0.45)
                    * PH.smooth((m - 0.65) / 0.4);
        }

        // ---- Side: lats and obliques above the waist, hip below -------------------------

        static double side(double x, double t) {
            double wx = PH.window(x, 4);
            if (wx == 0) {
                return 0;
            }
            double h;
            if (t < DBT) {
                double lat = 0.04 * PH.gauss((x - 1.2) / 0.7, (t - 4.8) / 1.4);
                double obl = 0.04 * PH.gauss((x - 2.7) / 0.8, (t - 6.6) / 0.9);
                h = (lat + obl) * PH.smooth((7.62 - t) / 0.4) * PH.smooth(t / 1.0);
            } else {
                h = 0.05 * PH.gauss((x - 1.6) / 1.0, (t - 10.0) / 1.2)
                        * PH.smooth((t - DBT) / 0.5) * PH.smooth((12 - t) / 0.5);
            }
            return h * wx;
        }

        // ---- Arms ----------------------------------------------------------------------

        static double arm(int k, double x, double t, double w) {
            switch (k) {
                case 0:
                    return 0.26 * PH.window(x, w) * PH.window(t, 4);
                case 3:
                case 5: {
                    boolean front = k == 3;
                    double win = PH.window(x, w);
                    double h = 0;
                    if (t < 4.4) {
                        h += 0.10 * PH.gauss((x - (front ? 0.25 : 0.75) * w) / 1.1,
                                (t - (front ? 1.8 : 1.6)) / 1.3) * PH.window(t, 4.4);
                    }
                    if (t < 5.9) {
                        h += (front ? 0.12 : 0.09) * PH.gauss((x - 0.5 * w) / (0.45 * w),
                                (t - (front ? 4.3 : 3.9)) / (front ? 1.15 : 1.3))
                                * PH.smooth((5.9 - t) / 0.6) * PH.smooth(t / 1.2);
                    }
                    // The flame band is not faded by the edge window.
                    return h * win + lava(front ? 2 : 4, x, t, w, ARM_LAVA0, ARM_LAVA1);
                }
                case 6: {
                    double h = 0;
                    if (t < 4.6) {
                        h += 0.18 * PH.gauss((x - 2.0) / 1.6, (t - 1.6) / 1.5) * PH.window(x, 4) * PH.window(t, 4.6);
                    }
                    if (t > 3.0 && t < 5.9) {
                        h += 0.05 * PH.gauss((x - 1.2) / 0.8, (t - 4.4) / 1.0) * PH.window(x, 4)
                                * PH.smooth((5.9 - t) / 0.5) * PH.smooth((t - 3.0) / 0.5);
                    }
                    // The outer and inner arm faces use a fixed width of 4 whether or not slim is
                    // set.
                    return h + lava(1, x, t, 4, ARM_LAVA0, ARM_LAVA1);
                }
                case 7:
                    return lava(3, x, t, 4, ARM_LAVA0, ARM_LAVA1);
                default:
                    return 0;
            }
        }

        // ---- Legs ----------------------------------------------------------------------

        static double leg(int k, double x, double t) {
            switch (k) {
                case 3: {
                    double h = 0;
                    if (t < 6.0 && x < 3.3) {
                        double wq = PH.window(x, 3.3);
                        h += 0.08 * PH.gauss((x - 1.9) / 1.1, (t - 2.4) / 1.7) * PH.smooth(t / 0.6) * PH.smooth((5.0 - t) / 0.8);
                        h += 0.06 * PH.gauss((x - 2.6) / 0.45, (t - 4.5) / 0.55) * PH.smooth((6.0 - t) / 0.4);
                        h += 0.05 * PH.gauss((x - 1.85) / 0.75, (t - 5.1) / 0.55) * PH.smooth((5.95 - t) / 0.3);
                        h *= wq;
                    }
                    return h + lava(6, x, t, 3.28, LEG_LAVA0, LEG_LAVA1);
                }
                case 6: {
                    double h = t < 6.0 ? 0.05 * PH.gauss((x - 2.3) / 1.0, (t - 2.6) / 1.8)
                            * PH.window(x, 4) * PH.smooth(t / 0.6) * PH.smooth((6.0 - t) / 0.6) : 0;
                    return h + lava(5, x, t, 4, LEG_LAVA0, LEG_LAVA1);
                }
                case 5: {
                    double h = 0;
                    if (t < 6.0 && x > 0.72) {
                        h = 0.06 * PH.gauss((x - 2.3) / 0.9, (t - 2.6) / 1.8)
                                * PH.smooth((x - 0.72) / 0.5) * PH.smooth((4.0 - x) / 0.5) * PH.smooth(t / 0.6) * PH.smooth((5.8 - t) / 0.5);
                    }
                    // The back face starts its flame band at x = 0.72. Shifting x by 0.72 over a
                    // 3.28 width puts the band over 0.72..4, the same span as backCols and
                    // shinBack.
                    return h + (x > 0.72 ? lava(8, x - 0.72, t, 3.28, LEG_LAVA0, LEG_LAVA1) : 0);
                }
                case 7:
                    return lava(7, x, t, 4, LEG_LAVA0, LEG_LAVA1);
                default:
                    return 0;
            }
        }

        // ---- Flame band: 2D value noise thresholded into patches -----------------------

        static double lava(int seed, double x, double t, double w, double t0, double t1) {
            if (t <= t0 || t >= t1 || x <= 0 || x >= w) {
                return 0;
            }
            // Each face passes its own seed, which shifts both the sample position and the noise
            // seed so neighbouring faces get different patches.
            double n = PH.vnoise2(x * 1.7 + seed * 3.1, t * 1.7, 977 + seed);
            // The noise term's argument goes from 0 at n = 0.45 to 1 at n = 0.8, so only the
            // higher noise values form raised patches of at most 0.035.
            return 0.035 * PH.smooth((n - 0.45) / 0.35) * PH.smooth((t - t0) / 0.4)
                    * PH.smooth((t1 - t) / 0.3)
                    * PH.smooth(x / 0.35) * PH.smooth((w - x) / 0.35);
        }

        @Override
        Block[][][] grid(boolean slim) {
            // The grid is indexed by part (0 torso, 1 and 2 arms, 3 and 4 legs) and then by face
            // 0..5. Each entry holds the blocks down that face.
            Block[][][] b = new Block[5][6][];

            // ---- torso ---------------------------------------------------------------
            float[] whole4 = of(0, 4), whole8 = of(0, 8);
            float[] colsF = merge(0, 8, of(0.5f, 0.65f, 1, 1.5f, 6.5f, 7, 7.35f, 7.5f),
                    range(1.75f, 6.25f, 0.25f));
            // 0.55 and 0.86 are the lowest and highest front collar edges, and the ab area below t
            // = 3 gets 0.25 rows. The block ends at 7.75, which is DBT.
            float[] rowsF = merge(0, 7.75f, of(0.05f, 0.3f, 0.55f, 0.7f, 0.86f, 1, 1.5f, 2, 2.5f),
                    range(3, 7.75f, 0.25f), of(5.875f, 6.125f));
            float[] colsB = merge(0, 8, range(0, 8, 0.5f), of(0.65f, 7.35f));
            float[] rowsB = merge(0, 7.75f, of(0.05f, 0.3f, 0.65f), range(1, 7.5f, 0.5f),
                    of(5.875f, 6.125f));
            float[] backLower = merge(7.75f, 12, range(8, 12, 0.5f), of(10.5f));
            float[] colsS = merge(0, 4, range(0, 4, 0.5f), of(0.8f, 3.2f));
            float[] rowsS = merge(0, 7.75f,
                    range(0, 4, 1f),
                    range(4, 7.5f, 0.5f), of(5.875f, 6.125f));

            // The torso splits at DBT, matching where front(), back() and side() switch from
            // upper-body to hip terms. The lower front block uses the back columns.
            b[0][3] = new Block[]{block(0, 7.75f, colsF, rowsF), block(7.75f, 12, colsB, backLower)};
            b[0][5] = new Block[]{block(0, 7.75f, colsB, rowsB), block(7.75f, 12, colsB, backLower)};
            b[0][2] = new Block[]{block(0, 7.75f, colsS, rowsS), block(7.75f, 12, colsS, backLower)};
            // Both torso sides share one array, so a change to one side's blocks also changes the
            // other.
            b[0][4] = b[0][2];
            // The top and bottom faces have no inner down planes, so their rows come only from the
            // block bounds and the whole-step merge.
            b[0][0] = new Block[]{block(0, 4, whole8, of())};
            b[0][1] = new Block[]{block(0, 4, whole8, of())};

            // ---- arms ----------------------------------------------------------------
            float w = slim ? 3 : 4;
            // Both widths get eight columns: steps of 0.5 for w = 4 and 0.375 for w = 3.
            float[] fine = range(0, w, w / 8f);
            float[] lavaW = range(0, w, w / 6f);
            float[] lava4 = range(0, 4, 0.6666667f);
            float[] half4 = range(0, 4, 0.5f);
            float[] shoulderRows = merge(0, 6, range(0, 5.5f, 0.5f), of(5.875f));
            // The planes at 10 and 10.15 match where band() switches from the fixed arm inset to
            // ramp(). range(7.2, 9.9, 0.675) gives four rows across the arm flame band: (9.9 -
            // 7.2) / 0.675 = 4.
            float[] lowerArm = merge(6, 12, of(6.125f, 10, 10.15f), range(7.2f, 9.9f, 0.675f));

            float[] innerCols = of(0, 1, 3, 4);
            Block[] outer = {block(0, 6, half4, shoulderRows), block(6, 12, lava4, lowerArm)};
            Block[] frontBack = {block(0, 6, fine, shoulderRows),
                    block(6, 12, lavaW, lowerArm)};
            Block[] inner = {block(0, 6, innerCols, shoulderRows),
                    block(6, 12, merge(0, 4, range(0, 4, 1f), innerCols), lowerArm)};

            for (int part : new int[]{1, 2}) {
                b[part][0] = new Block[]{block(0, 4, fine, range(0, 4, 0.5f))};
                b[part][1] = new Block[]{block(0, 4, of(0, w), of())};
                b[part][3] = frontBack;
                b[part][5] = frontBack;
                // The outer face is 2 on the right arm and 4 on the left, and the inner face the
                // other way round. This matches the mirrored s that local() uses for the left
                // limb.
                b[part][part == 1 ? 2 : 4] = outer;
                b[part][part == 1 ? 4 : 2] = inner;
            }

            // ---- legs ----------------------------------------------------------------
            float[] legRows = merge(0, 6.25f, new float[][]{of(0.62f, 1, 2, 3, 4, 4.4f, 4.65f,
                    4.9f, 5.15f, 5.4f, 5.65f, 5.875f, 6, 6.125f)});
            // (11.6 - 7.35) / 0.7083 is about 6, so the boot rows split the leg flame band into
            // six steps.
            float[] bootRows = merge(6.25f, 12, new float[][]{range(7.35f, 11.6f, 0.7083f)});
            float[] frontCols = of(0, 0.5f, 1, 1.5f, 2, 2.5f, 3, 3.28f, 4);
            float[] backCols = of(0, 0.72f, 1.22f, 1.72f, 2.22f, 2.72f, 3.22f, 3.72f, 4);
            // Both shin column sets span 3.28 in six steps of 0.5466667: the front one over
            // 0..3.28 and the back one over 0.72..4. These match the widths the front and back leg
            // cases pass to lava().
            float[] shinFront = merge(0, 4, new float[][]{range(0, 3.28f, 0.5466667f)});
            float[] shinBack = merge(0, 4, new float[][]{range(0.72f, 4, 0.5466667f)});

            Block[] front = {block(0, 6.25f, frontCols, legRows),
                    block(6.25f, 12, shinFront, bootRows)};
            Block[] back = {block(0, 6.25f, backCols, legRows),
                    block(6.25f, 12, shinBack, bootRows)};
            Block[] outerLeg = {block(0, 6.25f, range(0, 4, 1f), legRows),
                    block(6.25f, 12, lava4, bootRows)};
            Block[] innerLeg = {block(0, 6.25f, innerCols, legRows),
                    block(6.25f, 12, merge(0, 4, range(0, 4, 1f), innerCols), bootRows)};

            for (int part : new int[]{3, 4}) {
                b[part][0] = new Block[]{block(0, 4, whole4, of())};
                b[part][1] = new Block[]{block(0, 4, whole4, of())};
                b[part][3] = front;
                b[part][5] = back;
                b[part][2] = part == 3 ? outerLeg : innerLeg;
                b[part][4] = part == 3 ? innerLeg : outerLeg;
            }
            return b;
        }
    }
}
