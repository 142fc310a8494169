/*
 * Computes the complete state of a scripted fight at a given time, in the same tick units as
 * MISSILE_FLIGHT: the body's part angles, its root position and facing, the target's position and
 * posture, and the weapon envelope levels. The public method at is the single entry point. It runs
 * pose, target, root, weapons and look in that order. The order matters because root and kickRoot
 * read the tx and tz values that target sets, and look reads yaw, the root position and p, then
 * overwrites the head pitch. Every output is recomputed from the time and the h, r and d0
 * parameters alone, so calls can jump to any time. The static solvers turn model-space points
 * (sixteenths) into local and world space.
 */
package dev.brivilia.ironman43.titan;

import java.util.Arrays;

/**
 * Scripted pose track for the titan fight: a fixed sequence of beats that
 * drives the body pose, the root position, the target's motion and the
 * weapon systems.
 *
 * <p>Beats: lock → missiles → kick → flip → clamps → rams → end.
 */
public final class TitanPose43 {

    // ---- part indices (into p[]) ----------------------------------------
    public static final int BP = 0,  BR = 1,  BYW = 2, BY = 3,  BZ = 4;
    public static final int TP = 5, TY = 6,  TR = 7;
    public static final int HP = 8,  HF = 9;
    /**
     * Each arm group holds five consecutive slots: pitch, yaw, roll, the elbow bend at offset 3
     * and its axis at offset 4, as fistModel reads them. Each leg group holds four slots with the
     * knee bend at offset 3, as legTip reads them. The groups must stay contiguous.
     */
    public static final int RAP = 10, RAY = 11, RAR = 12, RAB = 13, RAX = 14;
    public static final int LAP = 15, LAY = 16, LAR = 17, LAB = 18, LAX = 19;
    public static final int RLP = 20, RLY = 21, RLR = 22, RLB = 23;
    public static final int LLP = 24, LLY = 25, LLR = 26, LLB = 27;
    /**
     * N is the slot count; p and every keyframe have exactly N entries, so adding a part means
     * raising N.
     */
    public static final int BB = 28, N = 29;

    // ---- the beat grid ----------------------------------------------------
    public static final int LOCK = 0, MISSILES = 1, KICK = 2, FLIP = 3,
                            CLAMPS = 4, RAMS = 5, END = 6;
    /**
     * Indexed by the beat constants and by beatAt, so it must stay aligned with BEAT_AT.
     */
    public static final String[] BEAT_NAMES =
            { "lock", "missiles", "kick", "flip", "clamps", "rams", "end" };

    /** Missile salvo begins. */
    public static final double T_SALVO = 30.0;

    /** Launch time of each missile. */
    public static final double[] MISSILE_LAUNCH =
            { 38.0, 38.0, 40.0, 40.0, 42.0, 42.0 };
    /**
     * At 2 seconds × 20 this gives 40 ticks; target adds it to each launch time, so the first
     * impact lands at 78.
     */
    public static final float  MISSILE_FLIGHT_S = 2.0f;
    /** Missile flight time in ticks. */
    public static final double MISSILE_FLIGHT = MISSILE_FLIGHT_S * 20.0;

    /**
     * root switches its motion phase at T_TAKEOFF, T_KICK, T_LAND and T_SKID_END, so these times
     * must stay in rising order.
     */
    public static final double T_TAKEOFF = 103.0;
    public static final double T_SWING   = 110.0;
    public static final double T_KICK    = 120.0;
    public static final double T_PLANT   = 130.0;
    public static final double T_LAND    = 134.0;
    public static final double T_STAB    = 136.5;
    public static final double T_SKID_END = 142.0;
    public static final double T_RAMS    = 144.0;
    public static final double CHARGE_AT = 151.0;
    public static final double T_IGNITE  = 155.0;
    public static final double T_RAM1    = 161.0;
    public static final double T_RAM2    = 168.0;

    public static final double T_LIFT    = 175.0;

    public static final int TOTAL = 185;

    /** Start time of each beat. */
    public static final double[] BEAT_AT = {
        0.0, T_SALVO, 100.0, 120.0, T_LAND, T_RAMS, 177.0,
    };

    /**
     * Scans from the last beat backwards and returns the first whose start is at or before t. For
     * t = 130, index 4 starts at 134 and is skipped, and index 3 starts at 120, so FLIP is
     * returned. Times below 0 fall through to 0. This requires BEAT_AT to be ascending.
     */
    public static int beatAt(double t) {
        for (int i = BEAT_AT.length - 1; i >= 0; i--) if (t >= BEAT_AT[i]) return i;
        return 0;
    }

    // ---- keyframe library -----------------------------------------------
    // Sparse ({index: value}, rest zero).

    static final float[] STAND = kf(
        BP, -3, RAP, -6, RAR, 10, RAB, -14, LAP, -6, LAR, -10,
        LAB, -14, RLP, 4, RLR, 4, RLB, 8, LLP, -4, LLR, -4, LLB, 8);

    /**
     * Values in rotation slots are degrees, which the solvers convert with DEG_TO_RAD. BY and BZ
     * are offsets added directly to the local position in modelToL, which is why they are small
     * fractions.
     */
    static final float[] MSL = kf(
        BP, -6, BY, -0.03, HP, -6, RAP, -10, RAR, 22, RAB, -28, LAP, -10, LAR, -22,
        LAB, -28, RLP, 6, RLR, 8, RLB, 14, LLP, -6, LLR, -8, LLB, 14, BB, 6);

    static final float[] CROUCH = kf(
        BP, -18, BY, -0.16, HP, -20, RAP, 34, RAR, 16, RAB, -40, LAP, 34, LAR, -16,
        LAB, -40, RLP, -44, RLR, 4, RLB, 78, LLP, -10, LLR, -4, LLB, 46, BB, 20);

    static final float[] FLY_OUT = kf(
        BP, -30, BY, 0.05, HP, -26, RAP, 34, RAR, 14, RAB, -6, LAP, 34, LAR, -14,
        LAB, -6, RLP, 14, RLR, 3, RLB, 18, LLP, 8, LLR, -3, LLB, 10);

    static final float[] KICK_SWING = kf(
        BP, 44, BY, 0.1, HP, 34, RAP, -110, RAR, 16, RAB, -4, LAP, -110, LAR, -16,
        LAB, -4, RLP, -66, RLR, 2, RLB, 24, LLP, -66, LLR, -2, LLB, 24);

    static final float[] KICK_FLY = kf(
        BP, 84, BY, 0.12, HP, 58, RAP, -164, RAR, 18, LAP, -164, LAR, -18,
        RLP, -2, RLR, 1, RLB, 4, LLP, -2, LLR, -1, LLB, 4);

    static final float[] KICK_HIT = kf(
        BP, 80, BY, 0.12, HP, 52, RAP, -140, RAR, 40, RAB, -10, LAP, -140, LAR, -40,
        LAB, -10, RLP, -20, RLR, 2, RLB, 34, LLP, -16, LLR, -2, LLB, 30);

    static final float[] TUCK = kf(
        HP, 10, RAP, -40, RAR, 62, RAB, -30, LAP, -40, LAR, -62,
        LAB, -30, RLP, -40, RLR, 8, RLB, 70, LLP, -20, LLR, -8, LLB, 50, BB, 10);

    static final float[] OUT_FLIP = kf(
        BP, -6, BY, 0.05, HP, 6, RAP, -50, RAR, 70, RAB, -16, LAP, -50, LAR, -70,
        LAB, -16, RLP, -14, RLR, 8, RLB, 18, LLP, 6, LLR, -8, LLB, 12);

    static final float[] CLAMP_LAND = kf(
        BP, -4, BY, -0.083, BZ, -0.016, HP, 4, RAP, -30, RAR, 44, RAB, -30, LAP, -30,
        LAR, -44, LAB, -30, RLP, -16, RLR, 21, RLB, 34, LLP, -16, LLR, -21, LLB, 34,
        BB, 6);

    static final float[] CLAMP_LEAN = kf(
        BP, 14, BY, -0.125, BZ, 0.307, RAP, -62, RAR, 30, RAB, -24, LAP, -62,
        LAR, -30, LAB, -24, RLP, -24, RLR, 21, RLB, 30, LLP, -24, LLR, -21, LLB, 30,
        BB, -4);

    static final float[] RAM_SET = kf(
        BP, 8, BY, -0.081, BZ, 0.196, HP, -4, RAP, 36, RAR, 16, RAB, -118, LAP, 36,
        LAR, -16, LAB, -118, RLP, -20, RLR, 19, RLB, 30, LLP, -20, LLR, -19, LLB, 30,
        BB, -3);

    static final float[] RAM_COCK = kf(
        BP, 11, BY, -0.096, BZ, 0.253, RAP, 42, RAR, 14, RAB, -126, LAP, 42,
        LAR, -14, LAB, -126, RLP, -22, RLR, 19, RLB, 30, LLP, -22, LLR, -19, LLB, 30,
        BB, -4);

    static final float[] RAM_BOTH = kf(
        BP, -14, BY, -0.125, BZ, -0.286, HP, -6, RAP, -86, RAY, -10, RAB, -4, LAP, -86,
        LAY, 10, LAB, -4, RLP, 6, RLR, 17, RLB, 16, LLP, 6, LLR, -17, LLB, 16, BB, 10);

    static final float[] RAM_COCK_R = kf(
        BP, 3, BY, -0.059, BZ, 0.09, TY, 10, HP, -6, RAP, 24, RAR, 12, RAB, -100,
        LAP, -70, LAY, 14, LAR, -6, LAB, -30, RLP, -16, RLR, 17, RLB, 30, LLP, -16,
        LLR, -17, LLB, 30);

    static final float[] RAM_RIGHT = kf(
        BP, -12, BY, -0.103, BZ, -0.241, TY, -14, HP, -6, RAP, -88, RAY, -6, RAB, -2,
        LAP, -40, LAY, 30, LAR, -10, LAB, -90, RLP, 4, RLR, 17, RLB, 16, LLP, 4,
        LLR, -17, LLB, 16, BB, 10);


    /**
     * Reads alternating index/value pairs and leaves unnamed slots at zero. An index must box to
     * an Integer for the cast, or a ClassCastException is thrown. An odd-length list throws
     * ArrayIndexOutOfBoundsException at v[i + 1].
     */
    private static float[] kf(Object... v) {
        float[] a = new float[N];
        for (int i = 0; i < v.length; i += 2) a[(int) v[i]] = ((Number) v[i + 1]).floatValue();
        return a;
    }

    static double clamp01(double v) { return v < 0.0 ? 0.0 : v > 1.0 ? 1.0 : v; }

    /** Smoothstep of {@code v} clamped to [0, 1]. */
    static double smooth(double v) {
        // Eases with zero slope at both ends. For example, v = 0.5 gives 0.5, and v = 0.25 gives
        // 0.0625 × 2.5 = 0.15625.
        v = clamp01(v);
        return v * v * (3.0 - 2.0 * v);
    }

    /** Progress of {@code t} through [a, b], clamped to [0, 1]. */
    static double span(double t, double a, double b) { return clamp01((t - a) / (b - a)); }

    /**
     * k is not clamped here; callers pass weights already in [0, 1].
     */
    static double lerp(double a, double b, double k) { return a + (b - a) * k; }

    /** Hat envelope: 0 → 1 between in/full, held, 1 → 0 between out/done. */
    public static double hat(double t, double in, double full, double out, double done) {
        // Returns zero at or outside [in, done] and expects in < full ≤ out < done. For hat(t,
        // 120, 122, 124, 134), t = 121 gives smooth(0.5) = 0.5, and t = 129 gives 1 − 0.5 = 0.5.
        if (t <= in || t >= done) return 0;
        if (t < full) return smooth((t - in) / (full - in));
        if (t <= out) return 1;
        return 1 - smooth((t - out) / (done - out));
    }

    /**
     * Keys must be sorted by time, because pose stops at the first key later than the query.
     */
    static final Key[] TRACK;
    
    static {
        // Each key's blend is the span in ticks over which its pose is eased in from whatever the
        // earlier keys produced.
        TRACK = new Key[] {
            // time, frame, blend
            k(0,   STAND,   1.0),
            k(28,  MSL,     4.0),
            k(100, CROUCH,  3.0),
            k(103, FLY_OUT, 3.0),
            k(110, KICK_SWING, 3.0),
            k(114, KICK_FLY, 2.5),
            k(119.5, KICK_HIT, 1.5),
            k(122, TUCK,    2.0),
            k(130.5, OUT_FLIP, 2.5),
            k(133.5, CLAMP_LAND, 2.0),
            k(137, CLAMP_LEAN, 3.0),
            k(141.5, RAM_SET, 4.0),
            k(154.5, RAM_COCK, 2.5),
            k(158.5, RAM_BOTH, 2.5),
            k(163.5, RAM_COCK_R, 2.0),
            k(166.5, RAM_RIGHT, 1.5),
            k(174, STAND,    6.0),
        };
    }

    // ---- parameters ------------------------------------------------------
    public double h = 2.4, r = 0.45;

    /** Starting distance of the body from the target. */
    public double d0 = 12.0;

    // ---- outputs ----------------------------------------------------------
    public double t;
    public int beat;
    /**
     * Written whole by pose, then the head pitch is overwritten by look. kickRoot swaps it
     * temporarily and restores it.
     */
    public final float[] p = new float[N];

    /** Root position and facing. */
    public double x, y, z, yaw;

    /** Target position. */
    public double tx, ty, tz;

    /**
     * Target posture angles in degrees. targetToC consumes tPitch and tRoll. The limb arrays hold
     * pitch, yaw, roll and bend in set4 order.
     */
    public double tPitch, tRoll;
    public final double[] tRArm = new double[4], tLArm = new double[4];
    public final double[] tRLeg = new double[4], tLLeg = new double[4];
    public double tWalk;

    // systems
    public double launchers, booster, footClamps, clampBite, rams;
    /**
     * Slots 0 and 1 carry the boost and the flip flicker; slots 2 and 3 carry only the takeoff
     * burst.
     */
    public final double[] jet = new double[4];
    public double boosterBlast;
    public final double[] ramFire = new double[2];

    /**
     * root uses SKID as the extra depth gained while sliding after the landing.
     */
    public static final double KICK_PUSH = 1.2, FLIP_BACK = 4.6, SKID = 1.1;
    /** Model-unit scale used when converting model coordinates to local space. */
    public static final double SCALE = 0.9375;
    /**
     * PIVOT is the height about which modelToL rotates the body. Both modelToL and targetToC
     * subtract DROP from model y in sixteenths before scaling.
     */
    public static final double PIVOT = 0.7, DROP = 1.501;
    static final double DEG_TO_RAD = Math.PI / 180.0;

    /**
     * Keeps the field defaults h = 2.4, r = 0.45 and d0 = 12.
     */
    public TitanPose43() {}

    public TitanPose43(double h, double r, double d0) {
        this.h = h;
        this.r = r;
        this.d0 = d0;
    }

    /**
     * Stores the time and beat, then fills the outputs in dependency order; reordering these calls
     * would make root or look read values from an earlier time.
     */
    public void at(double time) {
        this.t = time;
        this.beat = beatAt(time);
        pose(time);
        target(time);
        root(time);
        weapons(time);
        look(time);
    }

    // --- body pose: blend through the keyframe track
    void pose(double time) {
        Key[] track = TRACK;
        // Starts from a copy of the first key so that TRACK arrays are never mutated. Each key
        // that has been reached then pulls the pose toward its own pose by smooth(elapsed /
        // blend). Once a key's blend has elapsed, its weight is 1 and it fully replaces the
        // earlier keys. At time 29, STAND is at full weight and MSL at smooth(0.25) ≈ 0.16, so the
        // body is still about 84% standing.
        float[] cur = track[0].pose.clone();
        for (Key k : track) {
            if (time < k.at) break;
            double w = smooth((time - k.at) / k.blend);
            for (int i = 0; i < N; i++) cur[i] = (float) lerp(cur[i], k.pose[i], w);
        }
        System.arraycopy(cur, 0, p, 0, N);
        // during the flip the body pitch is driven straight through the turn
        final double FLIP_T0 = 120.5, FLIP_T1 = 133;
        double f = span(time, FLIP_T0, FLIP_T1);
        if (f > 0 && f < 1) p[BP] = (float) (80 + 280 * smooth(f));
    }

    // --- target motion ------------------------------------------------------
    void target(double time) {
        // tz comes first because root, kickRoot and look all measure against it.
        tz = targetZ(time);
        ty = 0;
        tx = 0;
        double pitch = 0;

        // each missile impact knocks the target back, decaying
        for (int i = 0; i < 6; i++) {
            // a is the time since this missile's impact. Missile 0 at t = 80 gives a = 2 and a
            // pitch of 5·e^−0.9 ≈ 2.03. Odd missiles count at 0.6 weight, and each impact stops
            // contributing after 8 ticks.
            double a = time - (MISSILE_LAUNCH[i] + MISSILE_FLIGHT);

            if (a >= 0 && a < 8) pitch += 5.0 * Math.exp(-a * 0.45) * (i % 2 == 0 ? 1.0 : 0.6);
        }

        // the kick
        double k = hat(time, 120, 122, 124, 134);
        pitch += 22.0 * k;

        pitch -= 12.0 * hat(time, 151, 154, 160, 162);
        pitch += 10.0 * hat(time, 161, 163, 164, 169);
        // g, the final drive-over envelope, also sets the roll and lifts the arms.
        double g = hat(time, 168, 170, 175, 183);
        pitch += 26.0 * g;

        tPitch = pitch;
        // the rams drive it over
        tRoll = 6.0 * g;
        // Between 151 and 161, walk rises by 0.45 per tick up to 4.5. Through sin(walk·π), one
        // full leg cycle lasts about 4.4 ticks.
        double walk = (time > 151 && time < 161) ? (time - 151) * 0.45 : 0;
        tWalk = walk;

        set4(tRArm, -8.0 - 30.0 * k - 34.0 * g,  0, 8 + 20.0 * g, -10.0);
        set4(tLArm, -8.0 - 10.0 * k - 30.0 * g,  0, -8 - 20.0 * g, -10.0);

        double sw = walk > 0 ? Math.sin(walk * Math.PI) * 30.0 : 0;
        // The legs swing in opposite directions, and a leg gains bend only on the side where its
        // pitch swings back. With sw = 30, the right leg pitches −36 with bend 6, and the left leg
        // pitches 36 with bend 24.
        set4(tRLeg, -6.0 - sw, 0, 4, 6.0 + Math.max(0, -sw) * 0.6);
        set4(tLLeg,  6.0 + sw, 0, -4, 6.0 + Math.max(0,  sw) * 0.6);
    }

    /**
     * Writes the slots in pitch, yaw, roll, bend order.
     */
    static void set4(double[] o, double p, double y, double r, double b) { 
        o[0] = p; 
        o[1] = y; 
        o[2] = r; 
        o[3] = b; 
    }

    // ---- root
    void root(double time) {
        double rx, ry, rz;
        // Picks one of five phases by time; each phase writes rx, ry and rz, and the phase ends
        // are chosen so the position does not jump.
        if (time < T_TAKEOFF) {            // standing off
            rx = 0; ry = 0; rz = d0;
        } else if (time < T_KICK) {        // flying in to the kick
            double[] k = kickRoot();
            // Raising q to 1.35 makes the approach start slow; halfway through the time span, q is
            // about 0.39.
            double q = span(time, T_TAKEOFF, T_KICK);
            q = Math.pow(q, 1.35);
            rx = lerp(0, k[0], q);
            // Height reaches the kick height by 114, with a 0.35 sine hump on top that is zero at
            // both ends.
            ry = lerp(0, k[1], smooth(span(time, T_TAKEOFF, 114))) + 0.35 * Math.sin(Math.PI * span(time, T_TAKEOFF, 114));
            rz = lerp(d0, k[2], q);
        } else if (time < T_LAND) {        // flipping back to the landing spot
            double[] k = kickRoot();
            double q = span(time, T_KICK, T_LAND);
            rx = lerp(k[0], 0.3, q);
            // e eases out, reaching 0.75 at q = 0.5, so most of the retreat happens early. The
            // 8q(1 − q) term adds an arc to the height, peaking at 2 halfway.
            double e = 1 - (1 - q) * (1 - q);
            rz = lerp(k[2], landZ(), e);
            ry = lerp(k[1], 0, q) + 8.0 * q * (1 - q);
        } else if (time < T_SKID_END) {    // skid after landing
            double q = span(time, T_LAND, T_SKID_END);
            rx = 0.3;
            ry = 0;
            double e = 1 - (1 - q) * (1 - q);

            // SKID equals the 1.1 that anchorZ adds to landZ, so the skid ends exactly where the
            // anchored phase begins.
            rz = landZ() + SKID * e;
        } else {                           // anchored
            rx = 0.3; 
            ry = 0; 
            rz = anchorZ();
        }
        x = rx; 
        y = ry; 
        z = rz;

        // face the target
        double dx = tx - x;
        double dz = tz - z;
        // Yaw is 0 when the target lies straight toward −z. For a root at z = 12 and a target at
        // the origin, atan2(0, 12) = 0.
        yaw = Math.toDegrees(Math.atan2(-dx, -dz));
    }

    void weapons(double time) {
        // The launchers open from 30 to 37, hold until 64 and close by 72, all derived from the
        // last launch time of 42.
        launchers = hat(time, 30, MISSILE_LAUNCH[5] - 5, MISSILE_LAUNCH[5] + 22, MISSILE_LAUNCH[5] + 30);
        booster    = hat(time, T_SWING, T_SWING + 6, 122, 128);
        boosterBlast = hat(time, 119, 120, 122, 127);
        footClamps = hat(time, 130, 133.4, 174, 179);
        clampBite  = hat(time, 135, 136.5, 174, 178);
        rams       = hat(time, 144, 156, 172, 178);
        // Reset each call, because the flip flicker below is added on top.
        Arrays.fill(this.jet, 0);
        double boot = hat(time, 102, 105, 111, 115); 
        this.jet[3] = boot; this.jet[2] = boot;

        double boost = hat(time, 102, 105, 120, 122);
        this.jet[1] = boost; this.jet[0] = boost;

        // flickering jets during the flip
        double fl = hat(time, 123, 125, 130, 134);
        // Oscillates between 0.2 and 1.0.
        double flick = 0.6 + 0.4 * Math.sin(time * 2.1);

        this.jet[0] += 0.55 * fl * flick; this.jet[1] += 0.55 * fl * flick;

        for (int i = 0; i < 4; i++) jet[i] = clamp01(jet[i]);
        // The first pulse drives both rams; the later 165–175 pulse drives only slot 0.
        ramFire[0] = Math.max(hat(time, 155, 156.5, 162, 167), hat(time, 165, 166.5, 170, 175));
        ramFire[1] = hat(time, 155, 156.5, 162, 167);

    }

    // ---- gaze: head pitch toward the target
    void look(double time) {
        // The eye point in model space goes through the body and world transforms. The aim point
        // sits at 0.9·h on the target.
        double[] eye = toC(modelToL(new double[]{ 0, -4, 0 }));
        double vx = tx - eye[0], vy = ty + h * 0.9 - eye[1], vz = tz - eye[2];
        double c = Math.cos(Math.toRadians(yaw)), s = Math.sin(Math.toRadians(yaw));
        // Rotating by yaw gives the horizontal offset in root space. The 1e-3 floor keeps atan2
        // defined when the eye sits directly over the aim point, and the negated angle makes
        // looking up negative.
        double lx = vx * c - vz * s, lz = vx * s + vz * c;
        double d = Math.sqrt(lx * lx + lz * lz);
        double want = -Math.toDegrees(Math.atan2(vy, Math.max(1e-3, d)));
        /* The gaze locks only while the body is near upright and not in the
           kick or the flip. */
        boolean upright = Math.abs(p[BP]) < 40 && (time < T_KICK || time >= T_LAND);
        // Adding the body pitch and removing the BB bend makes the head's final world pitch match
        // want, within the −60 to 50 limits.
        if (upright) p[HP] = (float) clampD(want + p[BP] - p[BB], -60, 50);
    }
    /**
     * Clamps v to [lo, hi].
     */
    static double clampD(double v,double lo,double hi){return v<lo?lo:v>hi?hi:v;}

    public double landZ()  { return 3.3999999999999995; }
    public double anchorZ(){ return landZ() + 1.1; }

    /** Target depth over time: knocked back by the kick, brought in toward
     *  the anchor, then driven back by the rams. */
    public double targetZ(double time) {
        // The kick pushes the target from 0 to −1.2 by 128. After CHARGE_AT this is replaced by an
        // ease from that same −1.2 toward anchorZ − (r + 1.35) at 161, so there is no jump. The
        // rams then subtract 0.6 and 3.2 more.
        double zz = 0.0 - 1.2 * smooth(span(time, T_KICK, 128));
        if (time > CHARGE_AT)
            zz = lerp(0.0 - 1.2, anchorZ() - (r + 1.35), smooth(span(time, CHARGE_AT, 161)));
        zz -= 0.6 * smooth(span(time, 161, 165));
        zz -= 3.2 * smooth(span(time, 168, 176));
        return zz;
    }

    /**
     * A point 0.62·h up the target, offset by 0.6·r toward +z.
     */
    public double[] chest() { return new double[]{ tx, ty + h * 0.62, tz + r * 0.6 }; }

    // ---- geometry solvers --------------------------------------------------

    /** Midpoint of both soles in model space, from the pose. */
    public static double[] solesModel(float[] q) {
        // Averages the two sole points component by component.
        double[] a = legTip(true, q), b = legTip(false, q);

        return new double[]{ (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2 };
    }

    static double[] legTip(boolean right, float[] q) {
        // knee bend, then hip rotation
        int o = right ? RLP : LLP;
        // Bends the knee at model y = 6 about the x axis, applied to a sole point 12.5 below the
        // hip. It then applies the hip's pitch, yaw and roll and offsets to the hip at x = ±1.9, y
        // = 12.
        double[] b = bend(6,0, q[o + 3] * DEG_TO_RAD, new double[]{ 0, 12.5, 0 });
        double [] rr = rot(q[o] * DEG_TO_RAD,q[o + 1] * DEG_TO_RAD,q[o + 2] * DEG_TO_RAD,b    );
        return new double[]{ (right ? -1.9 : 1.9) + rr[0], 12.0 + rr[1], rr[2] };
    }

    /** The root position at which the soles of the kick pose meet the target. */
    double[] kickRoot() {
        // modelToL reads the body angles from p, so KICK_FLY is swapped in to measure its soles,
        // and p is restored before returning. tx must already be set by target.
        float[] save = p.clone();
        System.arraycopy(KICK_FLY, 0, p, 0, N);
        double[] sole = modelToL(solesModel(p));
        System.arraycopy(save, 0, p, 0, N);
        
        // The contact point sits at 0.6·h and r + 0.05 in front of the target's depth at 120,
        // which targetZ gives as 0. The height offset is kept at least 0.15.
        double [] c = new double[]{ tx, h * 0.6, targetZ(120) + r + 0.05};

        return new double[] { c[0] - sole[0], Math.max(0.15, c[1] - sole[1]), c[2] - sole[2] };
    }

    public double[] targetToC(double[] m) {
        // Scales by h/2 instead of SCALE, so the target's model grows with h. It pitches in the
        // y-z plane about the hip at 0.75 of that scale, then rolls in the x-y plane, and negates
        // x and z on return.
        double sc = h / 2.0;
        double qx = -sc * m[0] / 16, qy = -sc * (m[1] / 16 - DROP), qz = sc * m[2] / 16;
        // pitch and roll about the hip
        double hip = 0.75 * sc;
        double a = Math.toRadians(tPitch);

        double vy = qy - hip, vz = qz;
        double y1 = vy * Math.cos(a) - vz * Math.sin(a), z1 = vy * Math.sin(a) + vz * Math.cos(a);
        double b = Math.toRadians(tRoll);
        
        double x2 = qx * Math.cos(b) - y1 * Math.sin(b), y2 = qx * Math.sin(b) + y1 * Math.cos(b);
        return new double[]{ tx - x2, ty + hip + y2, tz - z1 };
    }

    /** Fist position in model space for the given pose. */
    public static double[] fistModel(boolean right, float[] q) {
        // The fist point is 8.5 below the shoulder. It gets the elbow bend at model y = 4 about
        // the axis in offset 4, then the shoulder rotation and the shoulder offset at x = ±5, y =
        // 2, and finally the waist bend.
        int o = right ? RAP : LAP;
        double [] local = new double[]{ right ? -1 : 1, 8.5, 0 };

        double[] b = bend(4, q[o + 4] * DEG_TO_RAD, q[o + 3] * DEG_TO_RAD, local);
        double[] rr = rot(q[o] * DEG_TO_RAD, q[o + 1] * DEG_TO_RAD, q[o + 2] * DEG_TO_RAD, b); 

        return waist(q,new double[]{ (right ? -5.0 : 5.0) + rr[0], 2.0 + rr[1], rr[2] });
    }

    /** Rotates points above the waist (model y below 6) by the BB angle. */
    public static double[] waist(float[] q, double[] m) {
        // Only points with model y < 6 move, rotating in the y-z plane about y = 6. A zero angle
        // or a lower point returns the input array itself.
        double a = q[BB] * DEG_TO_RAD;
        if (a == 0 || m[1] >= 6) return m;
        double py = m[1] - 6, pz = m[2], c = Math.cos(a), s = Math.sin(a);
        return new double[]{ m[0], 6 + py * c - pz * s, py * s + pz * c };
    }

    /**
     * Converts sixteenths to local units with SCALE, negating x and flipping y around DROP. It
     * rotates about the PIVOT height by body pitch, BYW and BR, then adds BY and BZ. For example,
     * m = (0, 24, 0) gives qy = −0.9375 × (1.5 − 1.501) ≈ 0.00094.
     */
    public double[] modelToL(double[] m) {
        double sc = SCALE;
        double qx = -sc * m[0] / 16, qy = -sc * (m[1] / 16 - DROP), qz = sc * m[2] / 16;
        double[] rr = rot(p[BP] * DEG_TO_RAD, p[BYW] * DEG_TO_RAD, p[BR] * DEG_TO_RAD,
                          new double[]{ qx, qy - PIVOT, qz });
        return new double[]{ rr[0], p[BY] + PIVOT + rr[1], rr[2] + p[BZ] };
    }

    /**
     * Rotates the local point about the vertical axis by yaw and adds the root position.
     */
    public double[] toC(double[] l) {
        double a = Math.toRadians(yaw), c = Math.cos(a), s = Math.sin(a);
        double cx = l[0] * c + l[2] * s, cz = -l[0] * s + l[2] * c;
        return new double[]{ x + cx, y + l[1], z + cz };
    }

    /**
     * Angles are in radians: pitch about x, then yaw about y, then roll about z. The roll step
     * reuses y1, since yaw leaves y unchanged.
     */
    public static double[] rot(double pitch, double yaw, double roll, double[] v) {
        double c = Math.cos(pitch), s = Math.sin(pitch);
        double x1 = v[0], y1 = v[1] * c - v[2] * s, z1 = v[1] * s + v[2] * c;   c = Math.cos(yaw); s = Math.sin(yaw);
        double x2 = x1 * c + z1 * s, z2 = -x1 * s + z1 * c; c = Math.cos(roll);
        s = Math.sin(roll); return new double[]{ x2 * c - y1 * s, x2 * s + y1 * c, z2 };
    }

    /** Rodrigues bend about a horizontal axis through model-y={@code centre}. */
    public static double[] bend(double centre, double axis, double angle, double[] v) {
        // Points at or above the centre (model y ≤ centre) and a zero angle return the input
        // unchanged. An axis of 0 bends about the x axis, and the axis turns within the x-z plane.
        if (v[1] <= centre || angle == 0) return v;
        double kx = Math.cos(axis), kz = Math.sin(axis);
        double px = v[0], py = v[1] - centre, pz = v[2];
        double c = Math.cos(angle), s = Math.sin(angle);
        double cx = -kz * py, cy = kz * px - kx * pz, cz = kx * py;   // k × p
        double dot = kx * px + kz * pz;                               // k · p
        return new double[]{
            px * c + cx * s + kx * dot * (1 - c),
            py * c + cy * s + centre,
            pz * c + cz * s + kz * dot * (1 - c),
        };
    }

    /**
     * at is the key's start time, pose is the array the key holds, and blend is the ease-in span
     * in ticks.
     */
    record Key(double at, float[] pose, double blend) {}

    /**
     * Shorthand that keeps the TRACK table compact.
     */
    private static Key k(double at, float[] p, double b) { return new Key(at, p, b); }
}
