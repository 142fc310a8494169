package dev.brivilia.lexmech40;

import static dev.brivilia.lexmech40.LexMechGeo40.*;

import java.util.Arrays;

/**
 * LexMech pose solver: turns animation state into per-part rotations, offsets
 * and visibility in model space. It also holds the leg inverse kinematics, the
 * cannon aim and the model/world mapping used for the cannon raycast.
 *
 * <p><b>Model space</b>: units of 1/16 block, y pointing down, the mech faces
 * -z at yaw 0. {@link #worldToModel} / {@link #modelToWorld} map to and from
 * the world.
 *
 * <p><b>Legs</b> ({@link #solve}(true)): each foot is placed at its target
 * ({@link #footX}, {@link #footY}, {@link #footZ}); the solve sets the hip
 * roll, an analytic two-bone thigh/shin, the ankle and the foot, and aims the
 * knee and ankle housing/rod pairs.
 *
 * <p><b>Cannon aim</b>: exact ({@link #aimDist} &gt; 0) solves the arm yaw and
 * pitch so the barrel points at the raycast target; otherwise the arm follows
 * the clamped view angles.
 */
public final class LexMechPose40 {

    // ===== state =====

    /** Waist yaw and cannon aim inputs, radians. */
    public float torsoYaw;
    public float aimPitch;
    public float aimYaw;
    /** Raycast distance in blocks; 0 aims along the view angles. */
    public float aimDist;
    /** Eye height in blocks. */
    public float aimEye = 5.15f;
    /**
     * Recoil amount, scaling the barrel slide and the arm kick.
     */
    public float recoil;
    public float podOpen;
    /** Bit mask of the visible pod tips. */
    public int tips = 0xFF;
    /** Smash swing progress 0..1. */
    public float smash;
    public float armSwing;
    public float pelvisX;
    public float pelvisY;
    public float pelvisZ;
    public float pelvisPitch;
    public float pelvisRoll;
    public float torsoLean;

    /** Foot lateral targets; {@code [0]} side 0 (-x), {@code [1]} side 1 (+x). */
    public final float[] footX = new float[2];

    /** Foot height targets; {@code 17.8} at rest. */
    public final float[] footY = new float[2];

    /** Foot fore/aft targets. */
    public final float[] footZ = new float[2];

    /** Foot pitch targets. */
    public final float[] footPitch = new float[2];

    /** Lean of the 15-pixel segment between ankle and foot, per side. */
    public final float[] metaLean = {0.42f, 0.42f};

    /** Death collapse 0..1, hull drop in pixels, foot spread and broken-part mask. */
    public float collapse;
    public float drop;
    public float splay;
    public int broken;
    public static final int BROKEN_ANTENNA_A = 1;
    public static final int BROKEN_ANTENNA_B = 2;
    public static final int BROKEN_POD_LID = 4;
    public static final int BROKEN_CLAW_ARM = 8;
    /**
     * Tick thresholds for dying and dyingFallen.
     */
    public static final int SNAP_1 = 8;
    public static final int SNAP_2 = 16;
    public static final int SNAP_3 = 22;
    public static final int SLAM = 29;
    public static final int POP_1 = 40;
    public static final int POP_2 = 52;
    public static final int BREAKUP = 70;
    public static final int DEATH_END = 73;
    public static final float FALL = 47.0f;
    public float time;
    public float antennaSway;
    /** Wreck bits: lost legs, 4 = cannon arm, 8 = pod lid. */
    public int wreck;
    /** Topple time; negative while upright. */
    public float toppleT = -1;
    /** Slump time; negative while not slumping. */
    public float slumpT = -1;
    /**
     * 0 rolls the hull toward -x, any other value toward +x.
     */
    public int fallSide;
    /** When set, fallen legs keep the given foot targets instead of the prop stance. */
    public boolean propInput;
    /** Tremble amplitude: [0]/[1] legs, [2] cannon arm, [3] pod. */
    public final float[] tremble = new float[4];
    /**
     * Above 0 marks a death on the ground (see dyingFallen). It also drives the settle wobble.
     */
    public float fallenDeath;
    /**
     * -1 means no stomp. 0 or 1 picks the loaded foot.
     */
    public int stompFoot = -1;
    public float stompCrouch;
    /**
     * Raises the hull. It is subtracted from the pelvis y, since y points down.
     */
    public float lurch;
    public static final int TOPPLE_SLAM = 18;
    public static final int TOPPLE_LEN = 36;
    public static final float FALLEN_DROP = 44.0f;
    public static final float FALLEN_ROLL = 0.36f;
    public static final float FALLEN_PITCH = 0.12f;
    public static final float SLUMP_DROP = 3.5f;
    public static final int SLUMP_LEN = 14;
    public static final float PROP_OUT = 15.0f;
    public static final float PROP_Z = -30.0f;
    public static final float PROP_LIFT = 10.0f;
    public static final float FALLEN_MAX_DIP = 0.12f;
    public static final float GUARD_UPPER = -0.70f;     // claw arm: raise and tuck
    public static final float GUARD_FORE = -1.30f;      // elbow: fold the forearm to the chest
    public static final float GUARD_OUT = -0.35f;       // arm splays away from the hull
    public static final float STUMP_PITCH = -1.6f;

    /** Waist yaw and arm pitch actually used by the last solve. */
    public float aimWaist;
    public float aimArm;

    // ===== solve output, per part =====
    public final float[] rx = new float[PARTS.size()];
    public final float[] ry = new float[PARTS.size()];
    public final float[] rz = new float[PARTS.size()];
    public final float[] ox = new float[PARTS.size()];
    public final float[] oy = new float[PARTS.size()];
    public final float[] oz = new float[PARTS.size()];
    public final boolean[] visible = new boolean[PARTS.size()];
    /** How far each foot target lies beyond the leg's reach. */
    public final float[] reachError = new float[2];
    public final float[] kneeAngle = new float[2];
    /**
     * Shared scratch. aimInHull, cannonAim, toModel and leg all overwrite it, so any result stored
     * here must be copied out before the next of these calls.
     */
    private final float[] tmp = new float[3];
    public static final float REST_FOOT_Z = -6.0f;

    /** Creates a solver in the standing pose. */
    public LexMechPose40() {
        standing();
    }

    /**
     * Resets the inputs only. time and the solve outputs are left as they are. Returns this for
     * chaining.
     */
    public LexMechPose40 standing() {
        torsoYaw = 0;
        aimPitch = 0;
        aimYaw = 0;
        aimDist = 0;
        aimEye = 5.15f;
        recoil = 0;
        podOpen = 0;
        tips = 0xFF;
        smash = 0;
        armSwing = 0;
        pelvisZ = 0;
        pelvisY = 0;
        pelvisX = 0;
        pelvisRoll = 0;
        pelvisPitch = 0;
        torsoLean = 0;
        collapse = 0;
        drop = 0;
        splay = 0;
        broken = 0;
        antennaSway = 0;
        wreck = 0;
        toppleT = -1;
        slumpT = -1;
        fallSide = 0;
        propInput = false;
        Arrays.fill(tremble, 0);
        fallenDeath = 0;
        stompFoot = -1;
        stompCrouch = 0;
        lurch = 0;
        for (int s = 0; s < 2; s++) {
            footX[s] = restFootX(s);
            footY[s] = 17.8f;
            footZ[s] = REST_FOOT_Z;
            footPitch[s] = 0;
            metaLean[s] = 0.42f;
        }
        return this;
    }

    /** Resting X of the foot for a side; the actual target spreads with {@link #splay}. */
    public static float restFootX(int side) {
        return (side == 0 ? -1f : 1f) * 18f;
    }

    // ===== helpers =====
    private static float smooth(float t) {
        // Clamped, then smoothstep. 0.25 gives 0.15625 and 0.5 gives 0.5.
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    // ===== death collapse (animator-driven) =====
    /** {@code collapse} 0..1 up to the slam; drop in pixels; damage mask. */
    public void dying(float t) {
        /*
         * The drop is quadratic from standing to the ground by the slam, then a
         * short settle bounce taken from t directly.
         */
        float fall = Math.max(0, Math.min(1, t / SLAM));
        // Example: t = 14.5 gives fall 0.5 and drop 11.75. At t = 29 the drop reaches 47.
        collapse = fall;
        float d = FALL * fall * fall;
        if (t > SLAM) {
            float u = Math.min(1f, (t - SLAM) / 5f);
            // Over 5 ticks the hull rises by up to 3 pixels (y down), then comes back to 47 at t =
            // 34.
            d = FALL - 3.0f * (float) Math.sin(u * Math.PI);
        }
        drop = d;
        splay = 9.0f * fall;
        int b = 0;
        if (t >= SNAP_1) b |= 1;               // antenna A
        // 6 = BROKEN_ANTENNA_B | BROKEN_POD_LID.
        if (t >= SNAP_2) b |= 6;               // antenna B + pod lid
        if (t >= SLAM) b |= 8;                 // claw arm
        broken = b;
    }

    // ===== the solve =====
    public void solve(boolean legs) {
        /* === 1. reset to the rest pose: part rotations, zero offsets, all visible === */
        for (Part p : LexMechGeo40.PARTS) {
            int i = p.id;
            rx[i] = p.rx;
            ry[i] = p.ry;
            rz[i] = p.rz;
            ox[i] = 0;
            oy[i] = 0;
            oz[i] = 0;
            visible[i] = true;
        }

        /* === 2. hull: collapse, topple drop/roll, slump === */
        float c = smooth(collapse);
        boolean fallen = toppleT >= 0;
        float down = fallen ? toppleDrop(toppleT) : 0;
        float roll = fallen ? toppleRoll(toppleT) : 0;
        float slump = slumpT >= 0 ? smooth(slumpT / (float) SLUMP_LEN) : 0;
        /* the collapse tilt of the hull only applies to a standing death */
        float hullC = fallen || fallenDeath > 0 ? 0 : c;
        /* fallSide picks the direction of the topple roll */
        float rollSign = fallSide == 0 ? -1f : 1f;
        // The topple shifts the hull 3 pixels per unit of roll toward fallSide. A full slump keeps
        // 40% of that shift.
        ox[PELVIS] = pelvisX + rollSign * 3f * roll * (1f - 0.6f * slump);
        oy[PELVIS] = pelvisY + drop + down * FALLEN_DROP + slump * SLUMP_DROP - lurch;
        oz[PELVIS] = pelvisZ;
        rx[PELVIS] = pelvisPitch + hullC * 0.34f + roll * 0.12f;
        rz[PELVIS] = pelvisRoll - hullC * 0.27f
                + rollSign * roll * 0.36f * (1f - 0.65f * slump);
        /* dying on the ground: a decaying settle wobble, the hull sits deeper */
        if (fallenDeath > 0) {
            float t = fallenDeath;
            // This decays to zero at t = 48. After that only the deeper seat from c remains.
            float k = Math.max(0f, 1f - t / 48f);                  // settle impulse decays
            rz[PELVIS] += 0.03f * k * (float) Math.sin(t * 2.3f);
            rx[PELVIS] += 0.05f * c + 0.02f * k * (float) Math.sin(t * 1.7f + 1.0f);
            oy[PELVIS] += 2.5f * c;
        }

        // ------ broken-off parts hide ------------------------------------------
        if (broken != 0) {
            visible[ANTENNA_A] = (broken & 1) == 0;
            visible[ANTENNA_B] = (broken & 2) == 0;
            // wreck below can also hide the lid. Neither mask ever makes a part visible again.
            visible[POD_LID] = (broken & 4) == 0;
            visible[ARM_L] = (broken & 8) == 0;   // the claw arm
        }
        int w = wreck;
        if (w != 0) {
            // a lost leg hides from the hip or from the knee down
            for (int s = 0; s < 2; s++) {
                if (LexMechParts41.legLost(w, s))
                    visible[LexMechParts41.atHip(w, s) ? LexMechGeo40.THIGH_P[s]
                            : LexMechGeo40.SHIN_P[s]] = false;
            }
            if ((w & 4) != 0) visible[ARM_R] = false;    // cannon arm lost
            if ((w & 8) != 0) visible[POD_LID] = false;  // pod lid lost
        }

        // ------ waist and cannon aim, clamped to the joint ranges ---------------
        float yaw = Math.max(-1.45f, Math.min(1.45f, torsoYaw));
        float armPitch = Math.max(-0.75f, Math.min(0.85f, aimPitch));
        float armYaw = Math.max(-0.35f, Math.min(0.35f, aimYaw));
        boolean exact = aimDist > 0;
        if (fallen && fallenDeath <= 0) {
            /* prone: re-express the aim in the tilted hull's frame, with the
             * pitch capped at 0.12 rad */
            float toe = exact ? 0 : armYaw;  // in parked aim the arm yaw turns with the waist
            aimInHull(yaw + toe, Math.min(0.12f, aimPitch),
                       rx[PELVIS], rz[PELVIS], tmp);
            // Copied out of tmp now, because cannonAim later overwrites it.
            yaw = Math.max(-1.45f, Math.min(1.45f, tmp[0] - toe));
            armPitch = Math.max(-0.75f, Math.min(0.85f, tmp[1]));
        }
        aimWaist = yaw; aimArm = armPitch;
        // At full collapse 40% of the yaw remains. aimWaist keeps the yaw before this damping.
        ry[WAIST] = yaw * (1f - 0.6f * c);

        /* === 3. claw arm: swing, guard when fallen, smash, finger curl === */
        float smashLean = 0;
        float smashCrouch = 0;
        float upper = LexMechGeo40.PARTS.get(UPPER_L).rx + 0.18f * armSwing;
        float fore = LexMechGeo40.PARTS.get(FORE_L).rx - 0.10f * armSwing;
        if (fallen) {
            // The roll overshoots to 1.12, so it is capped at 1 to keep the guard from going past
            // its pose.
            float g = Math.min(1f, roll); // the guard follows the roll
            upper = lerp(upper, GUARD_UPPER, g);
            fore = lerp(fore, GUARD_FORE, g);
        }
        float wrist = 0, open = 0.15f;
        if (smash > 0) {
            float s = smash;
            float upRaise, foreRaise;
            if (s < 0.45f) {
                // The three phases meet at their ends (-2.05 / -0.35, then -0.55 / -1.25), and the
                // recovery ends on the swing or guard pose, so the smash has no jumps.
                float u = smooth(s / 0.45f);       // draw back: claw cranks up
                upRaise = lerp(upper, -2.05f, u);
                foreRaise = lerp(fore, -0.35f, u);
                wrist = lerp(0f, -0.5f, u);
                open = lerp(0.15f, 1f, u);
                smashLean = -0.08f * u;
            } else if (s < 0.58f) {
                float u = (s - 0.45f) / 0.13f;
                // A quadratic ease-in, so the claw speeds up into the slam.
                u = u * u;                         // SLAM down, lean in
                upRaise = lerp(-2.05f, -0.55f, u);
                foreRaise = lerp(-0.35f, -1.25f, u);
                wrist = lerp(-0.5f, 0.35f, u);
                open = lerp(1f, 0f, u);
                smashLean = lerp(-0.08f, 0.34f, u);
                smashCrouch = 9f * u;
            } else {
                float u = smooth((s - 0.58f) / 0.42f); // recover to the stance
                upRaise = lerp(-0.55f, upper, u);
                foreRaise = lerp(-1.25f, fore, u);
                wrist = lerp(0.35f, 0f, u);
                open = lerp(0f, 0.15f, u);
                smashLean = lerp(0.34f, 0f, u);
                smashCrouch = 9f * (1f - u);
            }
            upper = upRaise;
            fore = foreRaise;
        }
        // the smash crouches the hull only while standing; fallen, the lean is damped
        if (!fallen)
            oy[PELVIS] += smashCrouch;
        else
            smashLean *= 0.35f;

        /* stomp: the hull dips, shifts and tilts as the stomping foot loads */
        if (stompFoot >= 0 && stompCrouch > 0) {
            float toward = stompFoot == 0 ? 1f : -1f;
            oy[PELVIS] += 4f * stompCrouch;             // the hull dips as the leg loads
            ox[PELVIS] += toward * 1.6f * stompCrouch;
            rz[PELVIS] += 0.05f * toward * stompCrouch;
            rx[PELVIS] -= 0.05f * stompCrouch;
        }

        /* === 3b. upper torso: lean, smash lean and the collapse slump
           (shallower when dying on the ground) === */
        rx[TORSO] = torsoLean + smashLean + ((fallenDeath > 0) ? 0.14f : 0.30f) * c;
        rz[TORSO] = 0.10f * c;

        /* === 4. pod: the lid opens with podOpen === */
        float pod = smooth(podOpen);
        rx[POD] = -0.22f * pod;
        rx[POD_LID] = -2.05f * pod;

        /* === 5. tips: one visibility bit per pod tip === */
        for (int i = 0; i < 8; i++) visible[POD_TIPS[i]] = (tips & (1 << i)) != 0;

        /* === 6. cannon arm: exact or parked aim, recoil, collapse droop === */
        float r = recoil;
        boolean twitch = fallen && fallenDeath <= 0; // prone and alive: aim kept off the ground
        // cannonAim only runs in exact mode. If it returns false, the clamped view angles stay.
        if (exact && cannonAim(twitch)) {
            // the exact solve replaces the arm yaw and pitch
            armYaw = Math.max(-0.35f, Math.min(0.35f, tmp[0]));
            armPitch = Math.max(-0.75f, Math.min(0.85f, tmp[1]));
        }
        aimArm = armPitch;
        // Recoil tips the arm 0.07 rad per unit. Collapse blends toward 0.95 standing, or -0.22
        // when dying on the ground.
        rx[ARM_R] = lerp(armPitch - 0.07f * r,
                fallenDeath > 0 ? -0.22f : 0.95f, c);
        ry[ARM_R] = armYaw * (1f - c);
        // The barrel slides 5.5 pixels back per unit of recoil.
        oz[BARREL] = 5.5f * r;

        // ------ tremble: cannon arm and pod -------------------------------------
        float tr = tremble[2];                         // cannon arm
        if (tr > 0) {
            rx[ARM_R] += tr * (float) Math.sin(time * 5.3f);
            ry[ARM_R] += 0.6f * tr * (float) Math.sin(time * 7.1f + 1.3f);
        }
        tr = tremble[3];                               // pod
        if (tr > 0) {
            rx[POD] += tr * (float) Math.sin(time * 6.1f);
            rz[POD] += 0.8f * tr * (float) Math.sin(time * 8.3f + 0.7f);
        }

        // ------ claw arm: fallen splay, collapse droop --------------------------
        if (fallen) {
            rz[UPPER_L] += -0.35f * Math.min(1f, roll) * (1f - c); // arm splays away from the hull
        }
        // Collapse overrides smash and guard alike, drooping toward 0.35 / -0.20.
        rx[UPPER_L] = lerp(upper, 0.35f, c);
        rx[FORE_L] = lerp(fore, -0.20f, c);
        rx[CLAW] = wrist;

        // 0 = closed (fingers together), 1 = open (raked apart)
        for (int f = 0; f < 3; f++) {
            float sign = f < 2 ? 1 : -1;  // the third finger opposes the other two
            // With the default open of 0.15, base = 0.47 and tip = 0.645.
            float base = sign * lerp(0.65f, -0.55f, open);
            rx[FINGER[f]] = base;
            rx[FINGER_TIP[f]] = sign * lerp(0.75f, 0.05f, open);
        }

        // ------ ambient: antennas breathe ---------------------------------------
        float q = (float) Math.sin(time * 0.37f) * 0.02f;
        rx[ANTENNA_A] += q + antennaSway; // sway leans the antennas
        rx[ANTENNA_B] += -q * 0.8f + antennaSway * 1.2f;
        rz[ANTENNA_A] += 0.5f * antennaSway;

        /* === 7. legs: stump or prop stance when fallen, IK, tremble === */
        if (legs) {
            for (int s = 0; s < 2; s++) {
                float sign = s == 0 ? -1 : 1;
                if (fallen && LexMechParts41.legLost(wreck, s)) {
                    // a lost leg on a fallen hull trails as a stump
                    stump(s, roll);
                } else {
                    if (fallen && !propInput) {
                        // without prop input the fallen legs brace out to the sides
                        footX[s] = sign * 32f;
                        footY[s] = 17.8f - PROP_LIFT;
                        footZ[s] = PROP_Z;
                        footPitch[s] = 0f;
                        metaLean[s] = 0.9f;
                    }
                    leg(s);
                }
                float tl = tremble[s == 0 ? 0 : 1];
                if (tl > 0) { // each leg quivers on its own phase
                    rx[THIGH_P[s]] += 0.7f * tl * (float) Math.sin(time * 5.7f + s);
                    rz[LEG[s]] += 0.5f * tl * (float) Math.sin(time * 7.9f + 2.0f * s);
                    rx[SHIN_P[s]] += 1.0f * tl * (float) Math.sin(time * 6.6f + 0.5f + s);
                }
            }
        }
    }

    /** Lost leg on a fallen hull: the hip rolls outward and the thigh trails to -1.6 rad. */
    private void stump(int s, float k) {
        float sign = s == 0 ? -1f : 1f;
        float u = Math.min(1f, k); // follow the roll, hold once settled
        rz[LEG[s]] = -sign * 0.32f * u;
        rx[THIGH_P[s]] = lerp(PARTS.get(THIGH_P[s]).rx, -1.6f, u);
    }

    // ===== ground fall =====
    /** Drop envelope: 0 standing to 1 on the ground at {@link #TOPPLE_SLAM}, then a short rebound. */
    public static float toppleDrop(float t) {
        if (t <= 0) return 0;
        if (t < TOPPLE_SLAM) { // tipping: gravity accelerates the drop
            float u = t / (float) TOPPLE_SLAM;
            // The 0.06 term gives a small early kick over the first 3 ticks. At t = 18 the sum is
            // 0.06 + 0.94 = 1, so the rebound starts from 1. Example: t = 9 gives 0.295.
            return 0.06f * Math.min(1f, t / 3f) + 0.94f * u * u;
        }
        float u = (t - TOPPLE_SLAM) / 8f;
        // The rebound dips to 0.925 at t = 22 and is 1 again from t = 26.
        return u < 1 ? 1f - 0.075f * (float) Math.sin(u * Math.PI) : 1f;
    }

    /** Roll envelope: 0 standing to 1 on the ground, overshooting to 1.12 at the slam. */
    public static float toppleRoll(float t) {
        if (t <= 0) return 0;
        if (t < TOPPLE_SLAM) { // roll accelerates in with the fall
            float u = t / (float) TOPPLE_SLAM;
            return 1.12f * (float) Math.pow(u, 1.4f);
        }
        float u = (t - TOPPLE_SLAM) / 10f; // slam recoil: overshoot, rock, settle
        // 1.12 at the slam, 1 at u = 1/3, 0.96 at u = 2/3, and settled at 1 from t = 28.
        return u < 1 ? 1f + 0.12f * (1f - u) * (float) Math.cos(u * Math.PI * 1.5f) : 1f;
    }

    /** Death while already on the ground: collapse and damage mask as in {@link #dying}, without the drop. */
    public void dyingFallen(float t) {
        // The floor of 0.001 lets fallenDeath > 0 mark a death on the ground even at t = 0.
        fallenDeath = Math.max(0.001f, t); // positive from t = 0 on
        collapse = Math.max(0, Math.min(1, t / (float) SLAM));
        int b = 0;
        if (t >= SNAP_1) b |= 1;
        if (t >= SNAP_2) b |= 6;
        if (t >= SLAM) b |= 8;
        broken = b;
    }

    /**
     * Re-expresses a model-space aim direction ({@code yaw}, {@code pitch}) in
     * the frame of a hull tilted by {@code rx} (pitch) and {@code rz} (roll);
     * {@code out[0/1]} are the matching yaw and pitch in that frame.
     */
    static void aimInHull(float yaw, float pitch, float rx, float rz, float[] out) {
        double cp = Math.cos(pitch);
        // model dir (-sinyaw cosp, sinp, -cosyaw cosp), rotated into the hull frame
        double dx = -cp * Math.sin(yaw), dy = Math.sin(pitch), dz = -cp * Math.cos(yaw);
        double cz = Math.cos(rz), sz = Math.sin(rz);
        // Undoes the roll (about z), then the pitch (about x). This is inverseRotate with no yaw.
        double x1 = dx * cz + dy * sz, y1 = -dx * sz + dy * cz, z1 = dz;
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double y2 = y1 * cx + z1 * sx, z2 = -y1 * sx + z1 * cx;
        // The inverse of dx = -sin(yaw), dz = -cos(yaw) from the line above.
        out[0] = (float) Math.atan2(-x1, -z2);
        // The clamp keeps asin defined when rounding pushes y2 just past +-1.
        out[1] = (float) Math.asin(Math.max(-1.0, Math.min(1.0, y2)));
    }

    /**
     * Exact aim solve on the shared tmp: the raycast target point, taken into
     * the torso frame, gives the arm yaw and the pitch that puts the barrel
     * axis (offset {@code hb} from the arm pivot) through it. {@code clamp}
     * keeps the target no lower than 0.12 rad below the barrel. Returns false
     * when the target is too close to solve.
     */
    private boolean cannonAim(boolean clamp) {
        double cp = Math.cos(aimPitch);
        // Blocks to pixels: aimDist 10 gives 160.
        double d = aimDist * 16;
        // target point in model space
        float tx = (float) (-cp * Math.sin(torsoYaw) * d);
        // The model origin sits 1.501 blocks above the entity, with y down. Eye height 5.15 gives
        // (1.501 - 5.15) * 16 = -58.384 pixels, which is above the origin.
        float ty = (float) ((1.501 - aimEye) * 16 + Math.sin(aimPitch) * d);
        float tz = (float) (-cp * Math.cos(torsoYaw) * d);
        // barrel axis offset from the arm pivot
        float hb = PARTS.get(BARREL).py + oy[BARREL];
        if (clamp) {
            // At this point rx/ry/rz[ARM_R] still hold the rest pose from step 1, so the barrel
            // pivot is taken with the arm unrotated.
            toModel(ARM_R, 0, hb, 0, tmp);
            double hx = tx - tmp[0], hz = tz - tmp[2];
            // y points down, so a larger y is lower. "lowest" is the point 0.12 rad below the
            // barrel pivot at the target's horizontal distance. A target below it is raised to it.
            float lowest = tmp[1] + (float) (Math.tan(0.12f) * Math.sqrt(hx * hx + hz * hz));
            if (ty > lowest) ty = lowest;
        }
        toPart(TORSO, tx, ty, tz, tmp);
        Part arm = PARTS.get(ARM_R);
        double vx = tmp[0] - (arm.px + ox[ARM_R]);
        double vy = tmp[1] - (arm.py + oy[ARM_R]);
        double vz = tmp[2] - (arm.pz + oz[ARM_R]);
        double rh = Math.sqrt(vx * vx + vz * vz);
        double l = Math.sqrt(vy * vy + rh * rh);
        // acos(hb / l) needs l >= hb. The extra 8 pixels keeps the solve away from that edge. On
        // false, the arm keeps the clamped view yaw and pitch.
        if (l < hb + 8) return false; // too close: keep the view pitch
        tmp[0] = (float) Math.atan2(-vx, -vz);
        // The barrel axis runs hb off the pivot, so it is tangent to a circle of radius hb.
        // acos(hb / l) is the turn that makes that tangent pass through the target, measured
        // against the target's own angle from +y.
        tmp[1] = (float) (Math.acos(hb / l) - Math.atan2(rh, vy));
        return true;
    }

    /** Transforms a model-space point into the local frame of a part, through its parents. */
    public void toPart(int part, float x, float y, float z, float[] out) {
        Part def = LexMechGeo40.PARTS.get(part);
        if (def.parent >= 0) {
            toPart(def.parent, x, y, z, out);
            x = out[0];
            y = out[1];
            z = out[2];
        }
        inverseRotate(x - (def.px + ox[part]), y - (def.py + oy[part]), z - (def.pz + oz[part]),
                rx[part], ry[part], rz[part], out);
    }

    // ===== leg chain =====
    /**
     * Leg IK for one side: hip roll toward the foot target, then a two-bone
     * thigh (25) / shin (24) solve to the ankle point 15 pixels up the
     * {@link #metaLean} segment, the ankle and the foot.
     */
    private void leg(int s) {
        float sign = s == 0 ? -1f : 1f;
        Part pel = PARTS.get(PELVIS);
        // foot target relative to the pelvis, taken into the pelvis frame (no yaw)
        float tx = footX[s] + sign * splay - (pel.px + ox[PELVIS]);
        float ty = footY[s] - (pel.py + oy[PELVIS]);
        float tz = footZ[s] - (pel.pz + oz[PELVIS]);
        // Only pelvis pitch and roll are undone. The pelvis yaw is not part of the foot target
        // frame.
        inverseRotate(tx, ty, tz, rx[PELVIS], 0, rz[PELVIS], tmp);
        Part legP = PARTS.get(LEG[s]);
        float lx = tmp[0] - legP.px;
        float ly = tmp[1] - legP.py;
        float lz = tmp[2] - legP.pz;
        // hip roll swings the leg plane toward the target
        float lateral = lx - sign * 1f;
        // The floor of 8 on ly keeps the roll bounded when the target is near or above hip height,
        // where atan2 would swing toward 90 degrees.
        float roll = (float) Math.atan2(-lateral, Math.max(8f, ly));
        float maxRoll = toppleT >= 0 ? 1f : 0.35f;
        roll = Math.max(-maxRoll, Math.min(maxRoll, roll));
        rz[LEG[s]] = roll;
        // the target in the leg plane: py along the leg, pz fore/aft
        float py = (float) Math.sqrt(lateral * lateral + ly * ly);
        float pz = lz;
        float lean = metaLean[s];
        // The ankle point sits 15 pixels back along the lean. With lean 0.42, ay = py - 13.7 and
        // az = pz + 6.1.
        float ay = py - 15f * (float) Math.cos(lean);
        float az = pz + 15f * (float) Math.sin(lean);
        float d = (float) Math.sqrt(ay * ay + az * az);
        // This is just under 25 + 24 = 49, so beta stays off exactly zero. The minimum of 6 is
        // above |25 - 24| = 1, so the knee never folds fully shut.
        float maxReach = 48.95f;
        float dc = Math.max(6f, Math.min(maxReach, d));
        // This is 0 whenever the target is reachable. Callers can read it to tell a stretched leg
        // from a placed one.
        reachError[s] = Math.max(0f, d - maxReach);
        // law of cosines: thigh 25, shin 24
        float alpha = (float) Math.atan2(az, ay);
        // This is the law of cosines for the thigh angle. For dc = 30: (625 + 900 - 576) / 1500 =
        // 0.633, so beta = 0.886 rad.
        float cosB = (625f + dc * dc - 576f) / (50f * dc);
        float beta = (float) Math.acos(Math.max(-1f, Math.min(1f, cosB)));
        float thetaT = alpha - beta;
        float ky = 25f * (float) Math.cos(thetaT);
        float kz = 25f * (float) Math.sin(thetaT);
        float rAy = dc * (float) Math.cos(alpha);
        float rAz = dc * (float) Math.sin(alpha);
        float thetaS = (float) Math.atan2(rAz - kz, rAy - ky);
        float thetaM = (float) Math.atan2(pz - az, py - ay);
        if (d > maxReach) {
            // out of reach: point the last segment from the reached ankle
            thetaM = (float) Math.atan2(pz - rAz, py - rAy);
        }
        // The shin's rotation relative to the thigh, equal to rx[SHIN_P].
        kneeAngle[s] = thetaS - thetaT;
        rx[THIGH_P[s]] = thetaT;
        rx[SHIN_P[s]] = thetaS - thetaT;
        rx[ANKLE_P[s]] = thetaM - thetaS;
        // The chain pitches sum to thetaM. Subtracting it and the pelvis pitch leaves the foot at
        // footPitch in model space. Example: thetaM 0.3 and pelvis 0.1 with footPitch 0 give -0.4.
        rx[FOOT_P[s]] = footPitch[s] - thetaM - rx[PELVIS];
        // Cancels both the hip roll and the pelvis roll, so the foot stays flat sideways.
        rz[FOOT_P[s]] = -(roll + rz[PELVIS]);
        if (toppleT >= 0) {
            // This overrides the foot rotation just set. It must run after the thigh, shin and
            // ankle angles are final.
            levelFoot(s);
        }
        aim(KNEE_HOUSING[s], KNEE_ROD[s], 25f, rx[SHIN_P[s]], sign, KNEE_A, KNEE_B);
        aim(ANKLE_HOUSING[s], ANKLE_ROD[s], 24f, rx[ANKLE_P[s]], sign, ANKLE_A, ANKLE_B);
    }

    // ===== IK scratch =====
    private final float[] m3a = new float[9];
    private final float[] m3b = new float[9];
    private final float[] m3c = new float[9];

    /**
     * While toppled: sets the foot rotation so the foot ends up level in model
     * space, keeping only the heading of the leg chain above it.
     */
    private void levelFoot(int s) {
        float[] m = m3a;
        rot3(rx[PELVIS], ry[PELVIS], rz[PELVIS], m);
        for (int p : new int[]{LEG[s], THIGH_P[s], SHIN_P[s], ANKLE_P[s]}) {
            rot3(rx[p], ry[p], rz[p], m3b);
            mul3(m, m3b, m3c);
            System.arraycopy(m3c, 0, m, 0, 9);
        }
        // The chain's -z axis in model space (third column, negated) gives its forward heading.
        float fx = -m[2];
        float fz = -m[8];
        float heading = (float) Math.atan2(-fx, -fz);
        rot3(0, heading, 0, m3b);
        // r = m^T * yaw(heading): the foot rotation relative to the chain
        float[] r = m3c;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = m[i] * m3b[j] + m[3 + i] * m3b[3 + j] + m[6 + i] * m3b[6 + j];
            }
        }
        // Euler angles are extracted for Rz * Ry * Rx (r[6] = -sin y). The clamp absorbs rounding
        // just past +-1.
        ry[FOOT_P[s]] = (float) Math.asin(Math.max(-1f, Math.min(1f, -r[6])));
        rx[FOOT_P[s]] = (float) Math.atan2(r[7], r[8]);
        rz[FOOT_P[s]] = (float) Math.atan2(r[3], r[0]);
    }

    // ======================= MATH =======================
    /** Row-major rotation matrix Rz * Ry * Rx. */
    static void rot3(float rx, float ry, float rz, float[] out) {
        float cx = (float) Math.cos(rx);
        float sx = (float) Math.sin(rx);
        float cy = (float) Math.cos(ry);
        float sy = (float) Math.sin(ry);
        float cz = (float) Math.cos(rz);
        float sz = (float) Math.sin(rz);
        out[0] = cz * cy;
        out[1] = cz * sy * sx - sz * cx;
        out[2] = cz * sy * cx + sz * sx;
        out[3] = sz * cy;
        out[4] = sz * sy * sx + cz * cx;
        out[5] = sz * sy * cx - cz * sx;
        out[6] = -sy;
        out[7] = cy * sx;
        out[8] = cy * cx;
    }

    /** Row-major 3x3 product {@code out = a * b}. */
    static void mul3(float[] a, float[] b, float[] out) {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                out[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
    }

    /**
     * Points a housing/rod pair across a joint: the housing (anchor {@code a}
     * on the bone) aims at anchor {@code b} on the next bone, which sits
     * {@code boneLen} along and turned by {@code joint}; the rod aims back.
     */
    private void aim(int housing, int rod, float boneLen, float joint, float sign, float[] a, float[] b) {
        float cj = (float) Math.cos(joint);
        float sj = (float) Math.sin(joint);
        // Anchor b, moved into this bone's frame: rotated by the joint and shifted boneLen along
        // y.
        float by = boneLen + b[1] * cj - b[2] * sj;
        float bz = b[1] * sj + b[2] * cj;
        float dy = by - a[1];
        float dz = bz - a[2];
        rx[housing] = (float) Math.atan2(dz, dy);
        // Anchor a is taken into the next bone's frame by the inverse turn, so the rod aims from b
        // back at a.
        float py = a[1] - boneLen;
        float pz = a[2];
        float hy = py * cj + pz * sj;
        float hz = -py * sj + pz * cj;
        rx[rod] = (float) Math.atan2(hz - b[2], hy - b[1]);
    }

    /** Undoes a part rotation: z, then y, then x. */
    private static void inverseRotate(float x, float y, float z, float rx, float ry, float rz, float[] out) {
        float cz = (float) Math.cos(rz);
        float sz = (float) Math.sin(rz);
        float x1 = x * cz + y * sz;
        float y1 = -x * sz + y * cz;
        float cy = (float) Math.cos(ry);
        float sy = (float) Math.sin(ry);
        float x2 = x1 * cy - z * sy;
        float z2 = x1 * sy + z * cy;
        float cx = (float) Math.cos(rx);
        float sx = (float) Math.sin(rx);
        float y3 = y1 * cx + z2 * sx;
        float z3 = -y1 * sx + z2 * cx;
        out[0] = x2;
        out[1] = y3;
        out[2] = z3;
    }

    /** Applies a part rotation in place: x, then y, then z. */
    private static void rotate(float[] v, float rx, float ry, float rz) {
        float x = v[0];
        float y = v[1];
        float z = v[2];
        float cx = (float) Math.cos(rx);
        float sx = (float) Math.sin(rx);
        float y1 = y * cx - z * sx;
        float z1 = y * sx + z * cx;
        float cy = (float) Math.cos(ry);
        float sy = (float) Math.sin(ry);
        float x2 = x * cy + z1 * sy;
        float z2 = -x * sy + z1 * cy;
        float cz = (float) Math.cos(rz);
        float sz = (float) Math.sin(rz);
        v[0] = x2 * cz - y1 * sz;
        v[1] = x2 * sz + y1 * cz;
        v[2] = z2;
    }

    /** Transforms a point in a part's local frame to model space, through its parents. */
    public void toModel(int part, float x, float y, float z, float[] out) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        // Walks from the part to the root. The parent chain must end at a negative index.
        for (int p = part; p >= 0; p = PARTS.get(p).parent) {
            Part def = PARTS.get(p);
            rotate(out, rx[p], ry[p], rz[p]);
            out[0] += def.px + ox[p];
            out[1] += def.py + oy[p];
            out[2] += def.pz + oz[p];
        }
    }

    /** Rotates a direction in a part's local frame to model space (no offsets). */
    public void dirToModel(int part, float x, float y, float z, float[] out) {
        out[0] = x;
        out[1] = y;
        out[2] = z;
        for (int p = part; p >= 0; p = PARTS.get(p).parent) {
            rotate(out, rx[p], ry[p], rz[p]);
        }
    }

    // ===== world / model mapping (cannon raycast) =====
    /**
     * Model -> world: x and y flipped, y shifted by 1.501 blocks, scaled by
     * {@code scale}, turned by {@code 180 - yawDeg} and placed at the entity
     * position.
     */
    public static void modelToWorld(float mx, float my, float mz, double ex, double ey,
                                    double ez, float yawDeg, double scale, double[] out) {
        double bx = -mx / 16.0 * scale, by = (-my / 16.0 + 1.501) * scale, bz = mz / 16.0 * scale;
        double t = Math.toRadians(180.0 - yawDeg);
        double c = Math.cos(t), s = Math.sin(t);
        out[0] = ex + bx * c + bz * s;
        out[1] = ey + by;
        out[2] = ez - bx * s + bz * c;
    }

    /** Same mapping as {@link #modelToWorld} but for DIRECTIONS (normalized, no offset). */
    public static void modelDirToWorld(float mx, float my, float mz, float yawDeg, double[] out) {
        double bx = -mx, by = -my, bz = mz;
        double t = Math.toRadians(180.0 - yawDeg);
        double c = Math.cos(t), s = Math.sin(t);
        double l = Math.sqrt(bx * bx + by * by + bz * bz);
        // A zero direction yields a zero vector instead of a division by zero.
        if (l < 1e-9) l = 1;
        out[0] = (bx * c + bz * s) / l;
        out[1] = by / l;
        out[2] = (-bx * s + bz * c) / l;
    }

    /** World hit point -> model coords (the inverse of {@link #modelToWorld}). */
    public static void worldToModel(double wx, double wy, double wz, double ex, double ey,
                                    double ez, float yawDeg, double scale, float[] out) {
        double dx = wx - ex, dy = wy - ey, dz = wz - ez;
        double t = Math.toRadians(180.0 - yawDeg);
        double c = Math.cos(t), s = Math.sin(t);
        // The inverse of the yaw turn in modelToWorld: the transpose of the same rotation.
        double bx = dx * c - dz * s, bz = dx * s + dz * c;  // undo the yaw turn
        out[0] = (float) (-bx / scale * 16.0);
        // Solves by = (-my / 16 + 1.501) * scale for my.
        out[1] = (float) ((-(dy / scale) + 1.501) * 16.0);
        out[2] = (float) (bz / scale * 16.0);
    }
}
