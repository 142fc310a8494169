/*
 * Holds the numbers that tune the uplift cast and its combo: reach, dash, laser, rise, hover, beam
 * pulse and damage. It also holds the entity tag strings and stateless helpers that read only
 * their arguments and these constants. riseFor, comboRiseFor and comboHoverFor turn a body height
 * into a distance, while smooth, easeInOut, riseEase and pulse turn progress or age into a factor.
 * number and tooltipArgs format values for display. The four damage totals are the only non-final
 * fields, so they can change at runtime, but the values derived from them when the class loads
 * keep their first value.
 */
package dev.brivilia.uplift37;

import java.util.Locale;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared tuning constants and pure helpers.
 */
public final class Uplift37Tuning {
    // Target assist and reach.
    public static final int KEY_DEFAULT = -1;
    public static final int KEY_OLD_DEFAULT = 75;
    public static final double TARGET_RANGE = 32.0;
    public static final double MELEE_REACH = 3.5;
    public static final double PUNCH_REACH = 2.4;
    public static final double IMPACT_REACH = 6.0;
    public static final double REACH = IMPACT_REACH;
    public static final double IMPACT_SLACK = 1.5;
    public static final double CONE_RANGE = 4.0;
    /** Cosine of about 37°. */
    public static final double CONE_COS = 0.80;
    public static final double PICK_MARGIN = 0.40;
    public static final double PICK_GROWTH = 0.012;

    public static final float COST = 25.0F;
    public static final int COOLDOWN = 0;

    // Cast phases.
    public static final int PHASE_NONE = 0;
    /**
     * Phase ids run from 0 to 5 here, and 6 and 7 are added in the combo block; Uplift37Net.State
     * sends the phase as one unsigned byte.
     */
    public static final int PHASE_WINDUP = 1;
    public static final int PHASE_RISE = 2;
    public static final int PHASE_LASER = 3;
    public static final int PHASE_RECOVER = 4;
    public static final int PHASE_DASH = 5;
    /**
     * A tick count, not a phase id, even though it shares the value 6 with PHASE_SMASH.
     */
    public static final int IMPACT_TICK = 6;
    public static final double DASH_SPEED = 3.20;
    public static final double DASH_STEP_1 = 1.40;
    public static final double DASH_STEP_2 = 2.40;
    public static final double DASH_BRAKE = 0.50;
    public static final double DASH_MIN_STEP = 0.60;
    public static final double DASH_ARRIVE_STEP = 1.30;
    public static final int DASH_MAX_TICKS = 24;
    public static final int DASH_STUCK_TICKS = 2;
    public static final int DASH_WINDUP_SKIP = 2;
    public static final double DASH_GAP = 0.70;
    public static final double DASH_AIR_DROP = 1.20;
    public static final double DASH_LIFT_PER_BLOCK = 0.12;
    public static final double DASH_LIFT_MAX = 1.60;
    public static final double DASH_LEAD_MAX = 6.00;
    public static final int LASER_AFTER_IMPACT = 14;
    public static final int LASER_MIN_AFTER_IMPACT = LASER_AFTER_IMPACT;
    public static final int LASER_MAX_AFTER_IMPACT = LASER_AFTER_IMPACT;
    public static final int LASER_PLAYER_AFTER_IMPACT = LASER_AFTER_IMPACT;
    /**
     * Integer division, so 14 / 3 gives 4.
     */
    public static final int LASER_FROZEN_AFTER_IMPACT = LASER_AFTER_IMPACT / 3;
    public static final double APEX_VY = 0.30;
    public static final int LASER_TICKS = 60;
    public static final int RECOVER_TICKS = 10;
    public static final int LOS_GRACE = 6;
    public static final double LASER_RANGE = 36.0;
    /**
     * Not final, so these four totals can be reassigned at runtime; tooltipArgs reads whatever
     * values they hold at the moment it is called.
     */
    public static float UPPERCUT_PVE = 15.0F;
    public static float UPPERCUT_PVP = 6.0F;
    public static float LASER_PVE_TOTAL = 30.0F;
    public static float LASER_PVP_TOTAL = 6.0F;
    public static final float LASER_RAW_CAP = 4.0F;
    public static final int PVP_CATCH_UP = 3;
    public static final float LASER_FINISH_RAW = 50.0F;

    /**
     * Evaluated once when the class initializes, so later changes to UPPERCUT_PVE or
     * LASER_PVE_TOTAL do not reach these. LASER_RAW starts at 30 / 60 = 0.5 per tick.
     */
    public static final float UPPERCUT_RAW = UPPERCUT_PVE;
    public static final float LASER_RAW = LASER_PVE_TOTAL / LASER_TICKS;
    public static final float LASER_FINAL_RAW = LASER_FINISH_RAW;
    public static final int AFTERBURN_TICKS = 0;
    public static final boolean BLEED_AFTER_SHOW = false;

    public static final int TARGET_FALL_PROTECT_TICKS = 100;
    public static final int VICTIM_FLIGHT_TICKS = 100;

    // Hovering and rise.
    public static final double HOLD_DRIFT = 0.05;
    public static final int HOLD_REFRESH = 10;
    public static final double CLONE_SCAN = 10.0;
    public static final double BASE_RISE = 9.7;
    public static final double RISE_SIZE_GAIN = 0.35;
    public static final double RISE_SCALE_MAX = 2.2;
    public static final int RISE_TICKS = 14;
    public static final double LAUNCH_VY = 1.32;
    public static final double LAUNCH_FORWARD = 1.20;
    public static final double RELEASE_VY = -0.30;
    public static final double HOVER_BOB = 0.06;
    public static final double HOVER_BOB_PERIOD = 30.0;
    // Beam size and pulse.
    public static final float MAX_WIDTH = 3.0F;
    public static final float MAX_HEIGHT = 4.0F;
    public static final float PULSE_PERIOD = 8.0F;
    public static final int CHARGE_TICKS = 6;
    public static final int HEARTBEAT = 10;

    // Combo.
    public static final int PHASE_SMASH = 6;
    public static final int PHASE_PLUNGE = 7;
    public static final double COMBO_RISE = 16.0;
    public static final double COMBO_RISE_SIZE_GAIN = 1.45;
    public static final double COMBO_RISE_MAX = 32.0;
    public static final int COMBO_RISE_TICKS = 12;
    public static final int COMBO_CHASE_DELAY = 2;
    public static final int COMBO_CHASE_TICKS = 12;
    public static final double COMBO_ABOVE = 2.4;
    public static final int COMBO_SMASH_WINDUP = 7;
    public static final double COMBO_PLUNGE_START = DASH_STEP_1;
    public static final double COMBO_PLUNGE_GAIN = 0.50;
    public static final double COMBO_PLUNGE_MAX = 3.60;
    public static final double COMBO_PLUNGE_DEPTH = 64.0;
    public static final int COMBO_DIVE_TICKS = 9;
    public static final double COMBO_HOVER = 6.5;
    public static final double COMBO_HOVER_CLEAR_MIN = 4.5;
    public static final double COMBO_HOVER_CLEAR_SCALE = 0.6;
    /** Hover height above ground: the body height plus a clearance that grows with it. */
    public static double comboHoverFor(double height) {
        // At height 2 this gives 2 + max(4.5, 1.2) = 6.5, the same as COMBO_HOVER. The scaled
        // clearance takes over above height 7.5, so height 10 gives 10 + 6 = 16.
        return height + Math.max(COMBO_HOVER_CLEAR_MIN,
                height * COMBO_HOVER_CLEAR_SCALE);
    }
    public static final float COMBO_HOVER_TILT = 0.75F;
    /**
     * Math.sin treats COMBO_HOVER_TILT as radians, so the lead comes to about 0.92 × 0.682 ≈
     * 0.627.
     */
    public static final double COMBO_EYE_LEAD = 0.9200000000000002 * Math.sin(COMBO_HOVER_TILT);
    public static final int COMBO_LASER_DELAY = 6;
    public static final int COMBO_LASER_TICKS = 28;
    public static final float COMBO_BEAM_START = 0.2F;
    public static final float COMBO_EXPLOSION_SHARE = 0.40F;
    public static final int COMBO_RECOVER_TICKS = 16;
    public static final double COMBO_LAND_OFFSET = 3.2;
    public static final float COMBO_UPPERCUT_PVE = 10.0F;
    public static final float COMBO_SMASH_PVE = 15.0F;
    public static final float COMBO_LASER_PVE = 20.0F;
    public static final double COMBO_PVP_SCALE = 1.0 / 3.0;
    public static final float COMBO_COST = 35.0F;
    public static final double COMBO_BLAST_POWER = 3.5;
    public static final double COMBO_SHAKE_RANGE = 28.0;

    // Entity tags.
    public static final String TAG_FLOAT = "sr_uplift37_float";
    public static final String TAG_NO_GRAVITY = "sr_uplift37_nograv";
    public static final String TAG_NO_AI = "sr_uplift37_noai";
    public static final String TAG_DRAGON_PHASE = "sr_uplift37_dragon";
    public static final String TAG_CASTER = "sr_uplift37_caster";
    public static final String TAG_CASTER_NO_GRAVITY = "sr_uplift37_caster_nograv";
    public static final String TAG_VICTIM_FLIGHT = "sr_uplift37_vflight";
    public static final String TAG_VICTIM_MAYFLY = "sr_uplift37_vmayfly";
    public static final String TAG_VICTIM_FLYING = "sr_uplift37_vflying";

    private Uplift37Tuning() {
    }

    public static String number(double v) {
        // Values within 1e-6 of a whole number print without a decimal, so 32.0 becomes "32".
        // Other values get one decimal in Locale.ROOT, which keeps the separator a dot: 2.4
        // becomes "2.4" and 1.96 becomes "2.0".
        if (Math.abs(v - Math.rint(v)) < 1.0e-6) {
            return Long.toString(Math.round(v));
        }
        return String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    public static Object[] tooltipArgs() {
        // Argument positions are fixed by this order. The fourth entry is a literal 3.0, printed
        // as "3".
        return new Object[]{
                number(TARGET_RANGE),
                number(UPPERCUT_PVE),
                number(UPPERCUT_PVP),
                number(3.0),
                number(LASER_PVE_TOTAL),
                number(LASER_PVP_TOTAL),
                number(COST)
        };
    }

    public static float smooth(float x) {
        float t = x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
        // Smoothstep 3t² − 2t³: 0.25 gives 0.15625, 0.5 gives 0.5, and inputs outside [0, 1] give
        // the nearer end.
        return t * t * (3.0F - 2.0F * t);
    }

    public static double comboRiseFor(double height) {
        // Heights up to 2 give 16, and height 4 gives 16 + 1.45 × 2 = 18.9. The cap of 32 is
        // reached from about height 13.03.
        return Math.min(COMBO_RISE_MAX,
                COMBO_RISE + COMBO_RISE_SIZE_GAIN * Math.max(0.0, height - 2.0));
    }

    public static float comboGrowth(float laserAge) {
        // An age of 14 out of 28 laser ticks gives 0.5; ages of 28 or more give 1, and negative
        // ages give 0.
        return smooth(laserAge / COMBO_LASER_TICKS);
    }

    /** Cubic ease-in-out, with input clamped to [0, 1]. */
    public static double easeInOut(double u) {
        double t = Math.max(0.0, Math.min(1.0, u));
        // The first half is 4t³ and the second mirrors it: 0.25 gives 0.0625, 0.5 gives 0.5 and
        // 0.75 gives 0.9375.
        return t < 0.5 ? 4.0 * t * t * t : 1.0 - Math.pow(-2.0 * t + 2.0, 3) / 2.0;
    }

    public static double eyeToBox(Vec3 eye, AABB box) {
        // On each axis the gap is zero while the eye lies between the box's two bounds, and
        // otherwise the distance to the nearer bound. The result is the straight-line distance to
        // the nearest point of the box.
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0), eye.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double riseFor(double height) {
        // The scale grows 0.35 per block above height 2, stays at 1 below that, and reaches its
        // cap of 2.2 at about height 5.43.
        double scale = Math.max(1.0, Math.min(RISE_SCALE_MAX, 1.0 + RISE_SIZE_GAIN * (height - 2.0)));
        // Heights above 2 blocks also get an absolute floor of BASE_RISE plus the height.
        double floor = height > 2.0 ? BASE_RISE + height : 0.0;
        // Height 1.8 gives 9.7, and height 4 gives 9.7 × 1.7 = 16.49. Height 10 gives 9.7 × 2.2 =
        // 21.34 against a floor of 19.7, while at height 20 the floor of 29.7 wins.
        return Math.max(BASE_RISE * scale, floor);
    }

    public static double riseEase(double u) {
        // A quadratic ease-out on the clamped input: 0.5 gives 0.75, and the curve flattens as u
        // reaches 1.
        double p = 1.0 - Math.max(0.0, Math.min(1.0, u));
        return 1.0 - p * p;
    }

    public static float pulse(float age) {
        if (age < 0.0F) {
            return 0.0F;
        }
        // Each 8-tick cycle rises linearly from 0 to 1 over the first 0.6, then decays with time
        // constant 1.9. Age 9 sits at u = 1 and gives about 0.81. Just before the cycle ends the
        // value is about 0.02, and then it drops back to 0.
        float u = age % PULSE_PERIOD;
        return u < 0.6F ? u / 0.6F : (float) Math.exp(-(u - 0.6F) / 1.9F);
    }

}
