/*
 * Computes, as pure functions of the elapsed tick t, where the combo's target and caster stand,
 * how they turn and tilt, and how much each hit deals. Positions live in a frame anchored at (ax,
 * ay, az) and rotated by yaw. targetPosition moves the target, and gripPoint finds a point on its
 * head from that position and the dive tilt. casterPosition follows the chases and then, from the
 * grip hold until impact, hangs the caster from that grip point. Most curves go through progress,
 * a clamped smoothstep between two ticks, while the fall uses the steeper throwProgress; nothing
 * is stored, so any tick can be evaluated in any order.
 */
package dev.brivilia.combo24;

import net.minecraft.world.phys.Vec3;

/**
 * Keyframe math for the combo, driven by the tick count since the start.
 * Travel is caster-local: positive goes along the caster's facing.
 */
public final class Combo24Math {
    /**
     * Tick marks on one timeline from 0 to DURATION; several share a value, so SCENE_CUT, RISE_END
     * and both initial chase bounds fall on tick 28, GRAB_START equals SECOND_CHASE_END, and
     * DIVE_START equals THROW_START.
     */
    public static final int UPPERCUT = 12, SCENE_CUT = 28, RISE_END = 28,
            INITIAL_CHASE_START = 28, INITIAL_CHASE_END = 28, FIRST_HIT = 40, FIRST_FLIGHT_END = 58,
            FIRST_CHASE_END = 66,
            SECOND_HIT = 69, SECOND_FLIGHT_END = 87, SECOND_CHASE_END = 89,
            GRAB_START = 89, GRAB_HOLD = 95, THROW_START = 101, DIVE_START = 101, TILT_END = 107,
            IMPACT = 117, DURATION = 135;
    /**
     * Hit ticks in beat order; a beat is an index into this array, as damageForBeat and finalBeat
     * use it.
     */
    public static final int[] HIT_TICKS = {UPPERCUT, FIRST_HIT, SECOND_HIT, IMPACT};
    /**
     * Distances along the caster's facing: each flight carries the target THROW_DISTANCE, two
     * flights give TOTAL_FORWARD, and DIVE_ADVANCE during the throw brings it back to
     * FINAL_FORWARD, since 100 - 48 = 52.
     */
    public static final double THROW_DISTANCE = 50, TOTAL_FORWARD = 100, DIVE_ADVANCE = -48,
            FINAL_FORWARD = 52, GRIP_FORWARD = 0.7;
    /**
     * Full-dive tilts in radians; the victim's is a quarter turn, and both are scaled by divePose.
     */
    public static final double VICTIM_DIVE_TILT = -Math.PI / 2.0, CASTER_DIVE_TILT = -1.1344640137963142;
    public static final double REACH = 6.0;

    private Combo24Math() {}

    /**
     * k is the clamped fraction of the way from start to end, eased as 3k^2 - 2k^3: tick 20
     * between 12 and 28 gives k = 0.5 and returns 0.5, while k = 0.25 returns 0.15625. start and
     * end must differ, because equal bounds divide by zero and give NaN when t equals them.
     */
    public static double progress(double t, int start, int end) {
        double k = Math.max(0, Math.min(1, (t - start) / (double) (end - start)));
        return k * k * (3 - 2 * k);
    }

    /**
     * Beats 0 to 2 deal 20, the final beat 3 deals 25, and any other index deals 0.
     */
    public static float damageForBeat(int beat) {
        return switch (beat) { case 0, 1, 2 -> 20; case 3 -> 25; default -> 0; };
    }

    public static boolean finalBeat(int beat) {
        return beat == HIT_TICKS.length - 1;
    }

    /**
     * Returns only the codes 0, 1, 3, 4, 5, 6 and 7; between GRAB_HOLD and IMPACT, ticks 95 to 100
     * give 5 and ticks from THROW_START give 6.
     */
    public static int phase(double elapsed) {
        if (elapsed < UPPERCUT) return 0;
        if (elapsed < SCENE_CUT) return 1;
        if (elapsed < GRAB_START) return 3;
        if (elapsed < GRAB_HOLD) return 4;
        if (elapsed < IMPACT) return THROW_START <= elapsed ? 6 : 5;
        return 7;
    }

    /**
     * A hard step rather than a blend: 0 before tick 28, 1 from then on.
     */
    public static double sceneWeight(double t) {
        return t < SCENE_CUT ? 0 : 1;
    }

    /**
     * Unit horizontal facing for a yaw in degrees: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0,
     * 0).
     */
    public static Vec3 forward(float yawDegrees) {
        double radians = Math.toRadians(yawDegrees);
        return new Vec3(-Math.sin(radians), 0, Math.cos(radians));
    }

    /**
     * Uses the anchor height as the ground, so the target lands back at ay.
     */
    public static Vec3 targetPosition(double t, double ax, double ay, double az, float yaw, float altitude) {
        return targetPosition(t, ax, ay, az, yaw, altitude, ay);
    }

    public static Vec3 targetPosition(double t, double ax, double ay, double az, float yaw,
            float altitude, double groundY) {
        // Rises by altitude over ticks 12 to 28 and holds there until the throw.
        double lift = altitude * progress(t, UPPERCUT, RISE_END);
        double y = ay + lift;
        // From THROW_START the height falls from ay + altitude to groundY along throwProgress,
        // replacing the lift term.
        if (t >= THROW_START) y = ay + altitude + (groundY - ay - altitude) * throwProgress(t);
        // Each flight adds 50 as its smoothstep runs, giving 100 by tick 87; throwProgress is 0
        // before THROW_START, so the dive term pulls back 48 only during the fall, ending at 52.
        double forward = THROW_DISTANCE * (progress(t, FIRST_HIT, FIRST_FLIGHT_END)
                + progress(t, SECOND_HIT, SECOND_FLIGHT_END)) + DIVE_ADVANCE * throwProgress(t);
        return local(ax, y, az, yaw, forward, 0);
    }

    public static Vec3 casterPosition(double t, double ax, double ay, double az, float yaw, float altitude) {
        // Defaults to eye height 1.53, height 1.8 and the anchor height as the ground.
        return casterPosition(t, ax, ay, az, yaw, altitude, 1.53, 1.8, ay);
    }

    public static Vec3 casterPosition(double t, double ax, double ay, double az, float yaw,
            float altitude, double targetEyeHeight) {
        // Keeps height 1.8 and the anchor height as the ground.
        return casterPosition(t, ax, ay, az, yaw, altitude, targetEyeHeight, 1.8, ay);
    }
    public static Vec3 casterPosition(double t, double ax, double ay, double az, float yaw,
            float altitude, double targetEyeHeight, double groundY) {
        return casterPosition(t, ax, ay, az, yaw, altitude, targetEyeHeight, 1.8, groundY);
    }

    public static Vec3 casterPosition(double t, double ax, double ay, double az, float yaw,
            float altitude, double eyeHeight, double height, double groundY) {
        // Starts 0.9 behind the anchor, steps 0.08 forward at the scene cut, catches up 50 in each
        // chase plus 1.52 more in the second, and adds the punch lunges; at tick 89 this is -0.9 +
        // 0.08 + 100 + 1.52 = 100.7.
        double distance = -0.9 + 0.08 * sceneWeight(t) + 50 * (progress(t, FIRST_FLIGHT_END, FIRST_CHASE_END)
                + progress(t, SECOND_FLIGHT_END, SECOND_CHASE_END)) + 1.52 * progress(t, SECOND_FLIGHT_END, SECOND_CHASE_END)
                + punchLunge(t);
        double right = 0;
        // Height jumps to the raised level at the scene cut, then over ticks 87 to 95 adds
        // headHoldFeetOffset, which is 0.31 for eye height 1.53.
        double y = ay + altitude * sceneWeight(t)
                + headHoldFeetOffset(eyeHeight) * progress(t, SECOND_FLIGHT_END, GRAB_HOLD);
        // From GRAB_START the distance is pinned to 100.7, the value the chases reach at tick 89,
        // so the position does not jump there.
        if (t >= GRAB_START) {
            distance = 100.7;
            right = 0;
        }
        // From the grip hold until impact, an arm offset is built in caster-local up, forward and
        // sideways terms and subtracted from gripPoint.
        if (t >= GRAB_HOLD && t < IMPACT) {
            Vec3 head = gripPoint(t, ax, ay, az, yaw, altitude, eyeHeight, height, groundY);
            Vec3 fw = forward(yaw);
            // d stays 0 until THROW_START, so ticks 95 to 100 use only the hold arm; it reaches 1
            // at TILT_END.
            double d = progress(t, THROW_START, TILT_END);
            double tilt = casterTilt(t);
            // Arm from shoulder to grip, blended from the hold pose to the full dive pose.
            Vec3 shortDirection = new Vec3(-0.21296874999999998, -0.07, -0.45);
            double headAtTilt = headAtFullDive(eyeHeight, height);
            double shoulderAtTilt = 0.9 + 0.39 * Math.cos(CASTER_DIVE_TILT) - 0.25;
            Vec3 longDirection = new Vec3(0.38703125000000005, headAtTilt - 0.005 - shoulderAtTilt, 0);
            Vec3 direction = shortDirection.m_82490_(1 - d).m_82549_(longDirection.m_82490_(d));
            // The arm length is weighted by d in the same way as the direction.
            double reach = shortDirection.m_82553_() * (1 - d) + longDirection.m_82553_() * d;
            direction = direction.m_82541_().m_82490_(reach);
            // Shoulder height above the feet shrinks as the caster tilts and drops; the sideways
            // term adds a fixed 0.29296875 shoulder offset.
            double up = 0.9 + 0.39 * Math.cos(tilt) - casterVisualDrop(t) + direction.f_82480_;
            double fwd = 0.39 * Math.sin(tilt) + direction.f_82481_;
            double rit = 0.29296875 + direction.f_82479_;
            // Turns the local offsets into world axes with the same forward and sideways rotation
            // as local(), negated, so the caster's feet sit below the grip.
            Vec3 wrist = head.m_82520_(-fw.f_82479_ * fwd - fw.f_82481_ * rit, -up, -fw.f_82481_ * fwd + fw.f_82479_ * rit);
            // While diving, the feet never go below groundY + 0.005.
            return new Vec3(wrist.f_82479_, Math.max(groundY + 0.005, wrist.f_82480_), wrist.f_82481_);
        } else if (t >= IMPACT) {
            // After impact, ticks 117 to 135 ease the caster from just above the ground down onto
            // it, from the landing spot to 53.45 ahead, and from a sideways offset of -0.6 back to
            // 0.
            double recover = progress(t, IMPACT, DURATION);
            y = groundY + 0.005 * (1 - recover);
            // At full victim tilt this is about -(eyeHeight - height / 2), which is -0.63 for 1.53
            // and 1.8; the landing spot adds it and the caster's arm lean to FINAL_FORWARD.
            double headForward = (eyeHeight - height * 0.5) * Math.sin(VICTIM_DIVE_TILT)
                    + 0.25 * Math.cos(VICTIM_DIVE_TILT);
            double start = FINAL_FORWARD + headForward - 0.39 * Math.sin(CASTER_DIVE_TILT);
            distance = start + (53.45 - start) * recover;
            right = -0.6 * (1 - recover);
        }
        return local(ax, y, az, yaw, distance, right);
    }

    public static Vec3 approachCaster(double t, Vec3 facingTarget, Vec3 normalCaster) {
        // Moves from normalCaster at tick 0 to facingTarget by tick 8, eased by progress, and
        // stays there afterwards.
        double blend = progress(t, 0, 8);
        return normalCaster.m_82549_(facingTarget.m_82546_(normalCaster).m_82490_(blend));
    }

    public static double headHoldFeetOffset(double targetEyeHeight) {
        // Extra caster height for the head hold: eye height 1.53 gives 0.31, and eye heights under
        // 1.22 give a negative offset.
        return targetEyeHeight - 1.22;
    }
    /**
     * Three forward bumps: 0.37 rising over ticks 8 to 12 and falling over 14 to 20, then 0.29
     * rising 36 to 40 and falling 42 to 48, then 0.29 rising 66 to 69 and falling 71 to 77.
     */
    private static double punchLunge(double t) {
        return 0.37 * progress(t, UPPERCUT - 4, UPPERCUT) * (1 - progress(t, UPPERCUT + 2, UPPERCUT + 8))
                + 0.29 * progress(t, FIRST_HIT - 4, FIRST_HIT) * (1 - progress(t, FIRST_HIT + 2, FIRST_HIT + 8))
                + 0.29 * progress(t, FIRST_CHASE_END, SECOND_HIT) * (1 - progress(t, SECOND_HIT + 2, SECOND_HIT + 8));
    }

    /**
     * Turns the caster half a circle over ticks 87 to 89, added to the base yaw.
     */
    public static float casterYaw(double t, float base) {
        return base + (float) (180 * progress(t, SECOND_FLIGHT_END, SECOND_CHASE_END));
    }

    /**
     * A power curve rather than smoothstep, so the fall starts slow and speeds up into impact:
     * halfway, at tick 109, k = 0.5 gives about 0.34.
     */
    public static double throwProgress(double t) {
        double k = Math.max(0, Math.min(1, (t - THROW_START) / (double) (IMPACT - THROW_START)));
        return Math.pow(k, 1.55);
    }

    /**
     * Ramps from 0 to 1 over ticks 101 to 107, holds, then returns to 0 over ticks 117 to 135; it
     * weights both tilts and both visual drops.
     */
    private static double divePose(double t) {
        return progress(t, DIVE_START, TILT_END) * (1 - progress(t, IMPACT, DURATION));
    }

    public static double victimTilt(double t) {
        return VICTIM_DIVE_TILT * divePose(t);
    }

    public static double casterTilt(double t) {
        return CASTER_DIVE_TILT * divePose(t);
    }

    /**
     * Constant 0.25; t is not used.
     */
    public static double headContactBack(double t) {
        return 0.25;
    }

    public static double casterVisualDrop(double t) {
        return 0.25 * divePose(t);
    }

    public static double targetVisualDrop(double t, double height, double eyeHeight) {
        return fullDiveHeadBottom(eyeHeight, height) * divePose(t);
    }

    /**
     * With the victim's tilt, cos is about 0 and sin is -1, so height 1.8 gives 0.9 - 0.25 = 0.65
     * whatever the eye height; targetVisualDrop scales this by divePose.
     */
    private static double fullDiveHeadBottom(double eye, double height) {
        double delta = eye - height * 0.5;
        return height * 0.5 + delta * Math.cos(VICTIM_DIVE_TILT)
                - 0.25 * (Math.abs(Math.cos(VICTIM_DIVE_TILT)) + Math.abs(Math.sin(VICTIM_DIVE_TILT)));
    }

    /**
     * Head height at full dive above that drop: for height 1.8 this is 0.9 + 0.25 - 0.65 = 0.5,
     * and it sets the dive arm in casterPosition.
     */
    private static double headAtFullDive(double eye, double height) {
        double delta = eye - height * 0.5;
        return height * 0.5 + delta * Math.cos(VICTIM_DIVE_TILT)
                - 0.25 * Math.sin(VICTIM_DIVE_TILT) - fullDiveHeadBottom(eye, height);
    }

    /** Point on the target's head where the caster grips. */
    public static Vec3 gripPoint(double t, double ax, double ay, double az, float yaw,
            float altitude, double eyeHeight, double groundY) {
        return gripPoint(t, ax, ay, az, yaw, altitude, eyeHeight, 1.8, groundY);
    }

    /**
     * Upright (tilt 0, no drop) the grip sits at eye height, 0.25 ahead of the target position and
     * 0.08 sideways; as the tilt grows, the head offset swings from upward into forward and the
     * drop lowers it.
     */
    public static Vec3 gripPoint(double t, double ax, double ay, double az, float yaw,
            float altitude, double eyeHeight, double height, double groundY) {
        Vec3 local = targetPosition(t, ax, ay, az, yaw, altitude, groundY);
        Vec3 fw = forward(yaw);
        double tilt = victimTilt(t);
        double delta = eyeHeight - height * 0.5;
        double top = height * 0.5 + delta * Math.cos(tilt) - headContactBack(t) * Math.sin(tilt)
                - targetVisualDrop(t, height, eyeHeight);
        double forward = delta * Math.sin(tilt) + headContactBack(t) * Math.cos(tilt);
        return local.m_82549_(fw.m_82490_(forward)).m_82520_(fw.f_82481_ * 0.08, top, -fw.f_82479_ * 0.08);
    }
    

    /**
     * Places a point forward along the facing and sideways along the facing turned a quarter turn,
     * at the given absolute y.
     */
    private static Vec3 local(double ax, double y, double az, float yaw, double forward, double right) {
        Vec3 fw = forward(yaw);
        return new Vec3(ax + fw.f_82479_ * forward + fw.f_82481_ * right, y, az + fw.f_82481_ * forward - fw.f_82479_ * right);
    }
}
