package dev.brivilia.anim39;

/**
 * Pure math for the walk/run gait: keyframed leg curves blended between walk
 * and run, plus backstep, side-shuffle and jump poses.
 *
 * <p>Poses are written into {@code out} arrays of {@link #SIZE} floats, indexed
 * by the key constants below; angles are in degrees.
 */
public final class Walk42Math {

    /** Keyframes over one gait cycle, sampled with wrap-around. */
    static final float[] WALK_THIGH = {-35f, -30f, -19f, -8f, 4f, 17.5f, 7f, -24f, -37f, -38.5f};
    static final float[] WALK_KNEE = {4f, 13f, 11f, 6f, 9f, 26f, 51f, 66f, 49f, 16f};
    static final float[] RUN_THIGH = {-38f, -26f, -10f, 8f, 26f, 20f, -8f, -38f, -54f, -50f};
    static final float[] RUN_KNEE = {16f, 34f, 34f, 26f, 30f, 62f, 100f, 104f, 76f, 36f};

    static final float WALK_ARM = 17f, WALK_ARM_BIAS = -3.5f;
    static final float WALK_ELBOW_BACK = 9f, WALK_ELBOW_FRONT = 30f;
    static final float RUN_ARM = 42f, RUN_ARM_BIAS = -10f;
    static final float RUN_ELBOW_BACK = 72f, RUN_ELBOW_FRONT = 96f;
    static final float WALK_ARM_OUT = 2.5f, RUN_ARM_OUT = 6f;
    static final float WALK_TWIST = 4.5f, RUN_TWIST = 8f;
    static final float WALK_LEAN = -1.5f, RUN_LEAN = -8f;
    static final float ARM_LAG = 0.04f;

    static final float RUN_FLIGHT = 0.035f;

    public static final int THIGH_R = 0, KNEE_R = 1, THIGH_L = 2, KNEE_L = 3;
    public static final int ARM_R = 4, ARM_L = 5, ELBOW_R = 6, ELBOW_L = 7;
    public static final int ARM_OUT = 8, TWIST = 9, LEAN = 10, FLIGHT = 11;
    public static final int ROLL_R = 12, ROLL_L = 13, SWAY = 14;

    /**
     * Must stay one past the largest key index (SWAY = 14); every pose array and the loops in
     * pose() rely on it.
     */
    public static final int SIZE = 15;

    static final float SIDE_STANCE = 0.6f;
    /** Maximum lateral foot offset of the side shuffle. */
    public static final float SIDE_MAX = 5.5f;
    /** Side-shuffle knee lift over the swing, and the soft knee bend at rest. */
    static final float SIDE_KNEE = 42f, SIDE_SOFT = 6f;
    /** Side-shuffle lateral sway amplitude. */
    static final float SIDE_SWAY = 0.35f;

    /** Leg length used to turn lateral offsets into roll angles. */
    static final float LEG = 11.6f;

    /** Amplitude scale of the backstep, which is the forward walk played on
     *  the reversed phase. */
    static final float BACK_AMP = 0.8f;
    /** Backstep scale for arm swing and hip twist. */
    static final float BACK_ARM = 0.6f;
    /** Backstep lean per unit of amplitude. */
    static final float BACK_LEAN = 1f;
    /** Knee bend above which the backstep pulls the thigh back, and how
     *  strongly it does so. */
    static final float BACK_KNEE_REST = 12f, BACK_HIP = 0.45f;

    private Walk42Math() {}

    /** Catmull-Rom wrap-around interpolation at phase {@code u}. */
    static float curve(float[] k, float u) {
        int n = k.length;
        // Wraps any phase, negative or above 1, into [0, 1) before scaling to a key index.
        float x = (float) (u - Math.floor(u)) * n;
        int i = (int) x;
        // In float, a phase just below an integer can round so that x equals n; the clamp keeps i
        // a valid index.
        if (i >= n) i = n - 1;
        float t = x - i;
        // Neighbours are taken modulo n so the loop closes; adding n first keeps the index of p0
        // non-negative when i is 0.
        float p0 = k[(i + n - 1) % n], p1 = k[i], p2 = k[(i + 1) % n], p3 = k[(i + 2) % n];
        float t2 = t * t, t3 = t2 * t;
        // Passes through p1 at t = 0 and p2 at t = 1, so every keyframe is hit exactly; between
        // keys it may overshoot.
        return 0.5f * (2f * p1 + (-p0 + p2) * t
                + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t2
                + (-p0 + 3f * p1 - 3f * p2 + p3) * t3);
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Gait cycle rate at {@code speed}, blended from walk to run and capped. */
    public static float cadence(float speed, float run) {
        // Speed 2 gives 2.65 when walking and 3.24 when running; the 5.4 cap only binds for
        // running near speed 11.8.
        float walk = 1.55f + 0.55f * speed;
        float runC = 2.8f + 0.22f * speed;
        return Math.min(5.4f, lerp(walk, runC, run));
    }

    /**
     * Stride length blended by direction weights: forward, backward (0.8 of
     * the forward stride) and sideways. Falls back to the forward stride when
     * there is no direction.
     */
    public static float stride(float speed, float run, float cf, float sf) {
        float fwd = forwardStride(speed, run);
        // Only the sign of cf picks the forward or backward weight; the sign of sf does not matter
        // here.
        float wF = cf > 0f ? cf * cf : 0f;
        float wB = cf < 0f ? cf * cf : 0f;
        float wS = sf * sf;
        float sum = wF + wB + wS;
        // Dividing by the weight sum makes the result independent of the direction's length; near
        // zero the forward stride is returned.
        if (sum < 1e-4f) return fwd;
        return (wF * fwd + wB * 0.8f * fwd + wS * sideStride(speed, run)) / sum;
    }

    static float forwardStride(float speed, float run) {
        // Speed 2 when walking gives 2 * 2 / 2.65, about 1.51; at speed 0 the 0.4 floor applies,
        // and the 0.5 cadence floor keeps the division bounded.
        return Math.max(0.4f, 2f * speed / Math.max(0.5f, cadence(speed, run)));
    }

    static float sideStride(float speed, float run) {
        return Math.max(0.4f, Math.max(0.6f * forwardStride(speed, run), 2f * speed / 5f));
    }

    /** Side-shuffle size: the side stride in pixels, capped at
     *  {@link #SIDE_MAX} and faded in below speed 0.6. */
    public static float sideSize(float speed, float run) {
        // Speed 2 when walking: side stride about 0.906, so travelPx is about 9.3 and the result
        // is capped at 5.5; at speed 0.3 it is halved.
        float travelPx = 0.6f * sideStride(speed, run) * 16f / 0.9375f;
        return Math.min(SIDE_MAX, travelPx) * Math.min(1f, speed / 0.6f);
    }

    /**
     * Limb-swing amplitude: a power law of speed relative to a walk/run
     * reference speed, capped at 1.15.
     */
    public static float amplitude(float speed, float run) {
        float ref = lerp(4.3f, 7f, run);
        // Negative speed is treated as 0, which keeps pow from returning NaN; walking speed 4.3
        // gives 1, and the 1.15 cap is reached near 5.5.
        float a = (float) Math.pow(Math.max(0f, speed) / ref, 0.55);
        return Math.min(1.15f, a);
    }

    /** Knee scale: never below {@code amp}, and rising faster than linearly
     *  at small amplitudes; zero when there is no amplitude. */
    static float kneeScale(float amp) {
        // amp 0.05 gives about 0.26 and amp 0.5 gives 0.75; from amp 1 upward the result equals
        // amp.
        return amp <= 0f ? 0f : Math.max(amp, (0.5f + 0.5f * amp) * Math.min(1f, amp / 0.1f));
    }

    /**
     * Forward-only pose for phase {@code u} at amplitude {@code amp}, written
     * into {@code out}.
     */
    public static void pose(float u, float amp, float run, float[] out) {
        pose(u, amp, run, 1f, 0f, 0f, out);
    }

    /** {@code cf} blends forward (+) against backward (-) travel; {@code sf}
     *  blends in the side shuffle, its sign choosing the direction. The
     *  weights are the squares of the normalized direction; no direction
     *  means forward. */
    public static void pose(float u, float amp, float run,
                            float cf, float sf, float side, float[] out) {
        float n = (float) Math.sqrt(cf * cf + sf * sf);
        // With a unit direction, wF + wB + wS is 1, and at most one of wF and wB is non-zero.
        if (n < 1e-4f) { cf = 1f; sf = 0f; n = 1f; }
        cf /= n;
        sf /= n;
        float wF = cf > 0f ? cf * cf : 0f, wB = cf < 0f ? cf * cf : 0f;
        float wS = sf * sf;
        // Fresh arrays start at zero, so the roll and sway keys that forward() never writes
        // contribute 0.
        float[] f = new float[SIZE];
        forward(u, amp, run, f);
        // Overwrites every key of out, so its previous contents never leak into the result.
        for (int i = 0; i < SIZE; i++) out[i] = wF * f[i];
        if (wB > 0f) {
            // Backstep: the walk on the reversed phase at reduced amplitude.
            float[] b = new float[SIZE];
            // Always uses the walk curves, whatever run is.
            forward(1f - u, amp * BACK_AMP, 0f, b);
            // Pull the thighs back as the knees bend past rest.
            b[THIGH_R] -= BACK_HIP * Math.max(0f, b[KNEE_R] - BACK_KNEE_REST);
            b[THIGH_L] -= BACK_HIP * Math.max(0f, b[KNEE_L] - BACK_KNEE_REST);
            // Damp arms and twist, and replace the lean.
            float am = Math.min(1f, amp);
            b[ARM_R] *= BACK_ARM;
            b[ARM_L] *= BACK_ARM;
            b[TWIST] *= BACK_ARM;
            // Replaces the forward lean instead of scaling it, and is positive where the forward
            // lean is negative.
            b[LEAN] = BACK_LEAN * am * 1f;
            for (int i = 0; i < SIZE; i++) out[i] += wB * b[i];
        }
        if (wS > 0f) {
            float[] s = new float[SIZE];
            sideStep(u, amp, side, sf >= 0f ? 1f : -1f, s);
            for (int i = 0; i < SIZE; i++) out[i] += wS * s[i];
        }
        // Counter the blended sway in both leg rolls so the feet stay put.
        float comp = (float) Math.toDegrees(Math.asin(
                Math.max(-1f, Math.min(1f, out[SWAY] / LEG))));
        out[ROLL_R] -= comp;
        out[ROLL_L] -= comp;
    }

    /** Lateral offset of the leading leg over one cycle: eases from 1 to 0
     *  over the first 0.6 of the cycle, then back to 1. */
    static float leadOffset(float phi) {
        // Expects phi in [0, 1). It gives 1 at phi 0, 0 at 0.6 and 1 again at 1, so it is
        // continuous across the wrap.
        final float b = 0.6f;
        return phi < b
                ? 0.5f + 0.5f * (float) Math.cos(Math.PI * phi / b)
                : 0.5f - 0.5f * (float) Math.cos(Math.PI * (phi - b) / (1f - b));
    }

    static float trailOffset(float phi) {
        return 1f - leadOffset(phi);
    }

    /** Swing arc: 0 over the first 0.6 of the cycle, then a sine hump. */
    static float lift(float phi) {
        final float b = 0.6f;
        // The hump peaks at 1 at phi 0.8 and is 0 at both ends.
        return phi < b ? 0f : (float) Math.sin(Math.PI * (phi - b) / (1f - b));
    }

    /**
     * Side-shuffle pose: the legs step apart and together by up to
     * {@code side} (capped at {@link #SIDE_MAX}) in direction {@code dir},
     * with knee lift on the swing and a lateral sway. Lateral offsets are
     * turned into leg roll degrees.
     */
    static void sideStep(float u, float amp, float side, float dir, float[] out) {
        // Saturates at amp 2/3.
        float r = Math.min(1f, amp * 1.5f);
        // Capping d at 5.5 keeps d / LEG below 1, so the asin calls further down stay defined.
        float d = Math.max(0f, Math.min(SIDE_MAX, side));
        float pl = u - (float) Math.floor(u);
        // The trailing leg runs half a cycle apart from the leading one.
        float pt = pl + 0.5f;
        pt -= (float) Math.floor(pt);
        float offLead = d * leadOffset(pl);
        // The trailing leg is offset to the opposite side.
        float offTrail = -d * trailOffset(pt);
        float kLead = r * (SIDE_SOFT + SIDE_KNEE * lift(pl));
        float kTrail = r * (SIDE_SOFT + SIDE_KNEE * lift(pt));
        // Lateral offsets to leg roll, signed by the direction.
        float rollLead = dir * (float) Math.toDegrees(Math.asin(offLead / LEG));
        float rollTrail = dir * (float) Math.toDegrees(Math.asin(offTrail / LEG));
        boolean rightLeads = dir > 0f;
        // At rest the thigh is -2r. At the peak of the lift with r = 1 the knee is 48 and the
        // thigh is -0.9 * 42 - 2 = -39.8.
        out[THIGH_R] = -0.9f * ((rightLeads ? kLead : kTrail) - r * SIDE_SOFT) - 2f * r;
        out[KNEE_R] = rightLeads ? kLead : kTrail;
        out[ROLL_R] = rightLeads ? rollLead : rollTrail;
        out[THIGH_L] = -0.9f * ((rightLeads ? kTrail : kLead) - r * SIDE_SOFT) - 2f * r;
        out[KNEE_L] = rightLeads ? kTrail : kLead;
        out[ROLL_L] = rightLeads ? rollTrail : rollLead;
        // Fixed arm pose while shuffling.
        float am = Math.min(1f, amp);
        out[ARM_R] = am * WALK_ARM_BIAS;
        out[ARM_L] = am * WALK_ARM_BIAS;
        out[ELBOW_R] = am * 15f;
        out[ELBOW_L] = am * 15f;
        out[ARM_OUT] = am * 4.5f;
        out[TWIST] = 0f;
        out[LEAN] = 0f;
        out[FLIGHT] = 0f;
        // Zero when d is 0, so there is no sway without lateral travel.
        out[SWAY] = dir * r * SIDE_SWAY * (float) Math.sin(2 * Math.PI * pl) * (d / SIDE_MAX);
    }

    /** Forward gait pose for phase {@code u}, blending walk to run by
     *  {@code run}; writes the keys up to {@link #FLIGHT}. */
    static void forward(float u, float amp, float run, float[] out) {
        // The left leg runs half a cycle later; curve() wraps, so ub above 1 is fine.
        float ua = u, ub = u + 0.5f;
        // Amplitude is capped at 1.2 here, even though amplitude() never returns more than 1.15.
        float a = Math.min(amp, 1.2f), ak = kneeScale(a);
        out[THIGH_R] = a * lerp(curve(WALK_THIGH, ua), curve(RUN_THIGH, ua), run);
        // The clamp keeps knee angles non-negative when the interpolated curve dips.
        out[KNEE_R] = Math.max(0f, ak * lerp(curve(WALK_KNEE, ua), curve(RUN_KNEE, ua), run));
        out[THIGH_L] = a * lerp(curve(WALK_THIGH, ub), curve(RUN_THIGH, ub), run);
        out[KNEE_L] = Math.max(0f, ak * lerp(curve(WALK_KNEE, ub), curve(RUN_KNEE, ub), run));

        // Arms swing opposite each other, lagging the legs slightly; each
        // elbow bend follows its arm's swing.
        float fr = (float) Math.cos(2 * Math.PI * (u - 0.5f - ARM_LAG));
        float swing = lerp(WALK_ARM, RUN_ARM, run), bias = lerp(WALK_ARM_BIAS, RUN_ARM_BIAS, run);
        float e0 = lerp(WALK_ELBOW_BACK, RUN_ELBOW_BACK, run), e1 = lerp(WALK_ELBOW_FRONT, RUN_ELBOW_FRONT, run);
        // Arm, elbow and lean responses are capped at full amplitude.
        float am = Math.min(1f, a);
        out[ARM_R] = a * (-swing * fr) + am * bias;
        out[ARM_L] = a * (swing * fr) + am * bias;
        // Each elbow reaches e1 when its arm is at the negative end of its swing, and e0 at the
        // positive end.
        out[ELBOW_R] = am * lerp(e0, e1, 0.5f + 0.5f * fr);
        out[ELBOW_L] = am * lerp(e0, e1, 0.5f - 0.5f * fr);
        out[ARM_OUT] = am * lerp(WALK_ARM_OUT, RUN_ARM_OUT, run);

        // Hip twist follows the arm swing; the torso leans more when running.
        out[TWIST] = -a * lerp(WALK_TWIST, RUN_TWIST, run) * fr;
        out[LEAN] = am * lerp(WALK_LEAN, RUN_LEAN, run);
        // Brief airborne lift twice per cycle when running.
        float f = (float) Math.cos(4 * Math.PI * (u - 0.4f));
        out[FLIGHT] = run * am * RUN_FLIGHT * Math.max(0f, f);
    }

    /**
     * Jump pose.
     *
     * @param lead which leg leads: {@code >= 0} for the right leg
     * @param move 0 = standing crouch, 1 = full leap pose
     * @param run  0 = walk, 1 = run
     * @param fall 0 while rising, 1 once falling
     */
    public static void jump(float lead, float move, float run, float fall, float[] out) {
        // The inputs are clamped so the lerps below never extrapolate past the keyed poses.
        move = Math.max(0f, Math.min(1f, move));
        run = Math.max(0f, Math.min(1f, run));
        fall = Math.max(0f, Math.min(1f, fall));
        // Leading leg.
        float aThigh = lerp(lerp(-42f, -55f, run), lerp(-32f, -40f, run), fall);
        float aKnee = lerp(lerp(62f, 84f, run), lerp(30f, 36f, run), fall);
        // Trailing leg.
        float bThigh = lerp(lerp(18f, 28f, run), lerp(-6f, -10f, run), fall);
        float bKnee = lerp(lerp(48f, 72f, run), lerp(40f, 48f, run), fall);
        // Arms, twist and lean of the leap.
        float aArm = lerp(lerp(22f, 38f, run), lerp(6f, 10f, run), fall);
        float bArm = lerp(lerp(-32f, -50f, run), lerp(-18f, -26f, run), fall);
        float aElbow = lerp(lerp(14f, 52f, run), lerp(18f, 36f, run), fall);
        float bElbow = lerp(lerp(34f, 82f, run), lerp(22f, 44f, run), fall);
        float twist = lerp(lerp(6f, 9f, run), lerp(2.5f, 4f, run), fall);
        float leanLeap = lerp(lerp(-4f, -9f, run), lerp(-2f, -5f, run), fall);
        float outLeap = lerp(4f, 8f, fall);
        // Standing crouch, shared by both sides.
        float sThigh = lerp(-24f, -14f, fall), sKnee = lerp(46f, 24f, fall);
        float sArm = lerp(-28f, -12f, fall), sElbow = lerp(26f, 18f, fall);
        float sOut = lerp(6f, 10f, fall), sLean = lerp(-3f, -1f, fall);
        // A lead of exactly 0 counts as the right leg.
        boolean right = lead >= 0;
        float thighA = lerp(sThigh, aThigh, move), kneeA = lerp(sKnee, aKnee, move);
        float thighB = lerp(sThigh, bThigh, move), kneeB = lerp(sKnee, bKnee, move);
        float armA = lerp(sArm, aArm, move), armB = lerp(sArm, bArm, move);
        float elbowA = lerp(sElbow, aElbow, move), elbowB = lerp(sElbow, bElbow, move);
        out[THIGH_R] = right ? thighA : thighB;
        out[KNEE_R] = right ? kneeA : kneeB;
        out[THIGH_L] = right ? thighB : thighA;
        out[KNEE_L] = right ? kneeB : kneeA;
        out[ARM_R] = right ? armA : armB;
        out[ARM_L] = right ? armB : armA;
        out[ELBOW_R] = right ? elbowA : elbowB;
        out[ELBOW_L] = right ? elbowB : elbowA;
        out[ARM_OUT] = lerp(sOut, outLeap, move);
        // Scaled by move alone, so the standing crouch has no twist.
        out[TWIST] = (right ? 1f : -1f) * twist * move;
        out[LEAN] = lerp(sLean, leanLeap, move);
        out[FLIGHT] = 0f;
        out[ROLL_R] = 0f;
        out[ROLL_L] = 0f;
        out[SWAY] = 0f;
    }

    /** The leading side of a pose: 1 for right when its thigh angle is not
     *  above the left one, else -1. */
    public static float leadSide(float[] pose) {
        // On a tie the right side leads.
        return pose[THIGH_R] <= pose[THIGH_L] ? 1f : -1f;
    }

    /**
     * Vertical offset that brings the lower foot of a pose to the floor,
     * plus the pose's flight lift.
     */
    public static float contactOffset(float[] pose) {
        float hr = soleHeight(pose[THIGH_R], pose[KNEE_R], pose[ROLL_R], pose[LEAN]);
        float hl = soleHeight(pose[THIGH_L], pose[KNEE_L], pose[ROLL_L], pose[LEAN]);
        // Only the lower sole is brought to the floor; the flight lift is added on top of that.
        return Stance39Math.FLOOR - Math.min(hr, hl) + pose[FLIGHT];
    }

    /**
     * Sole height of a leg with no roll, from thigh, knee and torso lean
     * degrees.
     */
    public static float soleHeight(float thighDeg, float kneeDeg, float leanDeg) {
        return soleHeight(thighDeg, kneeDeg, 0f, leanDeg);
    }

    /** Sole height of a leg from thigh, knee, roll and lean degrees; the lean
     *  also tilts the thigh. */
    public static float soleHeight(float thighDeg, float kneeDeg,
                                   float rollDeg, float leanDeg) {
        float lean = leanDeg * (float) (Math.PI / 180);
        return Stance39Math.soleHeight(thighDeg * (float) (Math.PI / 180) + lean,
                0f, rollDeg * (float) (Math.PI / 180),
                kneeDeg * (float) (Math.PI / 180), lean);
    }
}
