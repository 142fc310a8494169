package dev.brivilia.anim39;

/**
 * The stance solver: pose targets, breath timelines and the foot plant.
 * Pure Java, no Minecraft types.
 */
public final class Stance39Math {
    private Stance39Math() {
    }

    // ── pose deltas, before the easing
    /** Forward lean, in radians. */
    public static final float LEAN = -0.06F;

    /** Knee bend at the peak (0.4 rad is about 23 degrees). */
    public static final float KNEE = 0.4F;

    /** Thigh offset, radians, added before the knee is taken away. */
    public static final float SHIN = 0.07F;

    /** Leg roll target. */
    public static final float LEG_ROLL = 0.0F;

    /** Turns the feet out about 4.6 degrees. */
    public static final float LEG_YAW = 0.08F;

    /** Knee straightening per unit of breath. */
    public static final float BREATH_KNEE = 0.01F;

    /** Lean added per unit of breath. */
    public static final float BREATH_LEAN = 0.004F;

    /** Small shift along local +X, in BLOCKS. */
    public static final float SHIFT = 0.01171875F;

    // ── the plant solver's own copy of the model
    static final float SCALE = 0.9375F;
    static final float PIVOT = 0.7F;
    static final float RIGHT_X = -1.9F;
    /**
     * The left leg pivot mirrors the right one across the body centre line.
     */
    static final float LEFT_X = -RIGHT_X;

    // ── floor calibration
    /** Height of the lowest sole corner in the neutral pose, in BLOCKS. */
    public static final float FLOOR = soleHeight(0, 0, 0, 0, 0);

    // ── pack id
    public static final int ICE = 0;
    /**
     * Pack ids index the per-pack arrays below and the two-slot weights in the stance layer, so
     * only 0 and 1 are valid.
     */
    public static final int WIND = 1;

    // ── the timeline, in ticks
    public static final float INHALE = 6.0F;
    /**
     * Segment bounds in ticks of breath age. They must rise strictly, because timeline divides by
     * each gap.
     */
    public static final float EXHALE = 12.0F;
    public static final float SETTLE = 16.0F;
    /**
     * Length of one hold-breath cycle after the settle. It must not be zero.
     */
    public static final float PERIOD = 40.0F;

    // ── per-pack numbers
    // lean targets, radians, for the start of inhale, end of exhale and the hold.
    static final float[] LEAN_IN = { 0.03F, 0.04F };
    static final float[] LEAN_OUT = { -0.11F, -0.16F };
    static final float[] LEAN_HOLD = { -0.10F, -0.15F };

    // Breath knee targets: small on the inhale, deeper on the exhale, Wind deeper than Ice.
    static final float KNEE_START = 0.06F;
    static final float[] KNEE_IN = { 0.13F, 0.15F };
    static final float[] KNEE_OUT = { 0.40F, 0.57F };
    static final float[] KNEE_HOLD = { 0.38F, 0.54F };

    /** Leg yaw per pack. */
    public static final float[] BREATH_YAW = { 0.10F, 0.17F };

    /** Lean added at the full hold breath. */
    static final float HOLD_LEAN = 0.004F;

    /** Knee straightening at the full hold breath. */
    static final float HOLD_KNEE = 0.01F;

    // ── the mapping
    /**
     * Knee bend, radians, as a function of the breath.
     */
    public static float knee(float breath) {
        // Breath 0 gives 0.4 rad, breath 1 gives 0.39 and breath -1 gives 0.41.
        return KNEE - HOLD_KNEE * breath;
    }

    /**
     * The lean, radians, as a function of the breath.
     */
    public static float lean(float breath) {
        // Breath 1 gives -0.056 rad and breath -1 gives -0.064.
        return LEAN + HOLD_LEAN * breath;
    }

    /**
     * The thigh angle, built from the knee and the lean.
     */
    public static float thigh(float knee, float lean) {
        // Worked: knee 0.4 and lean -0.06 give 0.07 - 0.4 - 0.06 = -0.39, so the thigh swings back
        // by nearly the knee bend.
        return (SHIN - knee) + lean;
    }

    /** Cosine breath cycle after the settle, from 0 to 1 and back each period. */
    public static float holdBreath(float t) {
        // Zero through the settle, so the cycle starts from 0 with no jump.
        if (t <= SETTLE) {
            return 0.0F;
        }
        // Example: t = 36 gives tau = 20, which is half a period, so the breath peaks at 1.
        double tau = (t - SETTLE) % PERIOD;
        return (float) (0.5 * (1.0 - Math.cos(tau * 2.0 * Math.PI / PERIOD)));
    }

    /** Breath-fire lean at breath age t (pack-scoped). */
    public static float breathLean(int pack, float t) {
        // The lean timeline starts at 0. Pack must be ICE or WIND, or the array lookup throws.
        return timeline(t, 0.0F, LEAN_IN[pack], LEAN_OUT[pack], LEAN_HOLD[pack]) + HOLD_LEAN * holdBreath(t);
    }

    /** Breath-fire knee at breath age t (pack-scoped). */
    public static float breathKnee(int pack, float t) {
        // The hold breath straightens the knee slightly, the opposite sign from the lean term.
        return timeline(t, KNEE_START, KNEE_IN[pack], KNEE_OUT[pack], KNEE_HOLD[pack])
                - HOLD_KNEE * holdBreath(t);
    }

    /** The generic four-segment timeline; values past the hold stay at the hold value. */
    static float timeline(float t, float start, float in, float out, float hold) {
        // Ages at or below zero hold the start value.
        if (t <= 0.0F) {
            return start;
        }
        if (t < INHALE) {
            // Each segment eases from the previous target, so values match at the bounds: at t = 6
            // this branch and the next both give in. Ice lean at t = 3 is 0.03 * 0.5 = 0.015.
            return start + (in - start) * inOutSine(t / INHALE);
        }
        if (t < EXHALE) {
            return in + (out - in) * inOutSine((t - INHALE) / (EXHALE - INHALE));
        }
        if (t < SETTLE) {
            return out + (hold - out) * inOutSine((t - EXHALE) / (SETTLE - EXHALE));
        }
        return hold;
    }

    /**
     * Maps 0, 0.5 and 1 to 0, 0.5 and 1 with zero slope at both ends, so the segments join without
     * a jump in speed.
     */
    static float inOutSine(float x) {
        return (float) (-(Math.cos(Math.PI * x) - 1.0) / 2.0);
    }

    // ── the plant solver

    /**
     * Height of the lowest of the four sole corners, in BLOCKS. The corners are
     * (x,z) = (±2, ±2) in the foot's own basis.
     */
    public static float soleHeight(float pitch, float yaw, float roll, float knee, float lean) {
        // Starts at the largest float so the first corner always replaces it.
        float low = Float.MAX_VALUE;
        for (int side = -1; side <= 1; side += 2) {
            for (int edge = -1; edge <= 1; edge += 2) {
                // sideX is 0 because the height never depends on it. In the neutral pose every
                // corner gives y = 12, so FLOOR is 0.9375 * 0.001, about 0.00094.
                low = Math.min(low, point(0.0F, 2 * side, 2 * edge,
                        pitch, yaw, roll, knee, lean)[0]);
            }
        }
        return low;
    }

    /**
     * Where the sole centre sits along the heading, in BLOCKS.
     */
    public static float soleCentreZ(float pitch, float yaw, float roll, float knee, float lean) {
        // Index 1 does not depend on sideX either.
        return point(0.0F, 0.0F, 0.0F, pitch, yaw, roll, knee, lean)[1];
    }

    /**
     * The sole centre along the model's X axis, in BLOCKS, for a leg pivoted at sideX.
     */
    public static float soleCentreX(float sideX, float pitch, float yaw,
                                    float roll, float knee, float lean) {
        // The X result is taken before the lean step, so the lean has no effect on it.
        return point(sideX, 0.0F, 0.0F, pitch, yaw, roll, knee, lean)[2];
    }

    /**
     * Returns (h, z, reaches): the foot point in BLOCKS, its height, its position along
     * the heading, and along X. Rotations apply shin bend, then pitch, yaw, roll, then
     * the body lean about PIVOT.
     */
    private static float[] point(float sideX, float x, float z, float pitch, float yaw,
                                 float roll, float knee, float lean) {
        // shin bend about X: y' = 6cos - z sin + 6, z' = 6 sin + z cos
        float ck = (float) Math.cos(knee);
        float sk = (float) Math.sin(knee);
        // Knee 0 gives y = 12 for any z: 6 units of shin below a knee 6 units down.
        float y = 6.0F * ck - z * sk + 6.0F;
        float zz = 6.0F * sk + z * ck;
        // pitch about X
        float cp = (float) Math.cos(pitch);
        float sp = (float) Math.sin(pitch);
        float y2 = y * cp - zz * sp;
        float z2 = y * sp + zz * cp;
        // yaw about Y
        float cy = (float) Math.cos(yaw);
        float sy = (float) Math.sin(yaw);
        float x3 = x * cy + z2 * sy;
        float z3 = -x * sy + z2 * cy;
        // roll about Z
        float cr = (float) Math.cos(roll);
        float sr = (float) Math.sin(roll);
        float x4 = x3 * cr - y2 * sr;
        float y4 = x3 * sr + y2 * cr;
        // 16 model units per block, scaled, with X flipped. The right pivot -1.9 at x4 = 0 gives
        // 0.9375 * 1.9 / 16, about 0.111.
        float reaches = -SCALE * (sideX + x4) / 16.0F;
        float up = (y4 + 12.0F) / 16.0F;
        // Model Y grows downward, hence the minus. up = 1.5 (y4 = 12) leaves h at about 0.00094.
        float h = -SCALE * (up - 1.501F);
        float zAbs = SCALE * ((z3 + 0.1F) / 16.0F);
        // body lean about X about PIVOT
        float cl = (float) Math.cos(lean);
        float sl = (float) Math.sin(lean);
        // Rotates (h, zAbs) about the point at height PIVOT, so a point at PIVOT with zero Z does
        // not move.
        float h2 = (h - PIVOT) * cl - zAbs * sl + PIVOT;
        float z4 = (h - PIVOT) * sl + zAbs * cl;
        return new float[] { h2, z4, reaches };
    }

    /**
     * Solves each leg's roll so that its sole keeps its unblended X minus the shift,
     * then returns the body offset that keeps the lowest sole and the mean sole Z
     * where the input pose had them: { shift, dy, dz, rollR, rollL }.
     */
    public static float[] plant(float[] inR, float[] inL, float inLean,
                                float[] outR, float[] outL, float lean, float shift) {
        // Rolls are solved first. The height and Z sums below use the solved rolls, not the
        // blended ones.
        float rollR = solveRoll(RIGHT_X, inR, inLean, outR, lean, shift);
        float rollL = solveRoll(LEFT_X, inL, inLean, outL, lean, shift);

        // The input sums keep each leg's own input roll.
        float zIn = soleCentreZ(inR[0], inR[1], inR[2], inR[3], inLean)
                + soleCentreZ(inL[0], inL[1], inL[2], inL[3], inLean);
        float zOut = soleCentreZ(outR[0], outR[1], rollR, outR[3], lean)
                + soleCentreZ(outL[0], outL[1], rollL, outL[3], lean);
        float yIn = Math.min(soleHeight(inR[0], inR[1], inR[2], inR[3], inLean),
                soleHeight(inL[0], inL[1], inL[2], inL[3], inLean));
        float yOut = Math.min(soleHeight(outR[0], outR[1], rollR, outR[3], lean),
                soleHeight(outL[0], outL[1], rollL, outL[3], lean));
        // dy raises or lowers the body so the lowest sole returns to its input height. dz is half
        // the change in the summed Z, which is the change in mean Z.
        return new float[] { shift, yIn - yOut, 0.5F * (zIn - zOut), rollR, rollL };
    }

    /** Newton steps for the roll that puts this leg's sole at its unblended X minus shift. */
    private static float solveRoll(float sideX, float[] in, float inLean, float[] out, float lean, float shift) {
        float want = soleCentreX(sideX, in[0], in[1], in[2], in[3], inLean) - shift;
        // Newton starts from the blended roll.
        float roll = out[2];
        // Always three steps with no tolerance check; the last iterate is returned either way.
        for (int i = 0; i < 3; i++) {
            float gap = soleCentreX(sideX, out[0], out[1], roll, out[3], lean) - want;
            // Central difference over ±0.001 rad.
            float slope = (soleCentreX(sideX, out[0], out[1], roll + 0.001F, out[3], lean)
                    - soleCentreX(sideX, out[0], out[1], roll - 0.001F, out[3], lean)) / 0.002F;
            // A flat slope would blow up the step, so the current roll is kept.
            if (Math.abs(slope) < 1.0e-6F) {
                break;
            }
            roll -= gap / slope;
        }
        return roll;
    }
}
