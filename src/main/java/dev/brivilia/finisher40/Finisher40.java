/*
 * Holds constants and pure math for two finisher moves, a chokehold and an eye pierce. It maps
 * between move ids and names and gives the tick lengths for each phase. It also computes where the
 * hero and victim are placed. Callers convert ids with moveId and move, and time phases with
 * grabTicks, beatTicks and fireTicks. plan, collarPlan and holdFeet write positions into arrays
 * supplied by the caller, and the easing helpers turn tick counts into 0..1 progress. Nothing here
 * keeps mutable state.
 */
package dev.brivilia.finisher40;

import net.minecraft.util.Mth;

public final class Finisher40 {
    public static final String MOD = "brivilia";

    public static final int MOVE_NONE = 0;
    public static final int MOVE_CHOKEHOLD = 1;
    public static final int MOVE_EYE_PIERCE = 2;

    public static final String ID_CHOKEHOLD = "chokehold";
    public static final String ID_EYE_PIERCE = "eye_pierce";

    public static final int PHASE_NONE = 0;
    public static final int PHASE_DASH = 1;
    public static final int PHASE_GRAB = 2;
    public static final int PHASE_BEAT = 3;
    public static final int PHASE_FIRE = 4;
    public static final int PHASE_RELEASE = 5;

    /**
     * Indexed by the PHASE_ constants, so the order must stay in step with values 0..5.
     */
    public static final String[] PHASE_NAMES = {"none", "dash", "grab", "beat", "fire", "release"};

    public static final int OUTCOME_EXECUTE = 0;
    public static final int OUTCOME_HEAVY = 1;
    public static final int OUTCOME_PVP = 2;

    /**
     * Indexed by the OUTCOME_ constants 0..2.
     */
    public static final String[] OUTCOME_NAMES = {"execute", "heavy", "pvp"};

    /**
     * Powers of two, so several flags combine in one int bitmask.
     */
    public static final int FLAG_AIRBORNE = 1;
    public static final int FLAG_DASHED = 2;
    public static final int FLAG_KILLED = 4;
    public static final int FLAG_RELEASED = 8;
    public static final int FLAG_HIT = 16;

    public static final int FX_BURST = 1;
    public static final int FX_PIERCE = 2;
    public static final int FX_HEAVY = 3;
    public static final int FX_PVP = 4;
    public static final int FX_GRAB = 5;
    public static final int FX_DASH = 6;
    public static final int FX_ARRIVE = 7;
    public static final int FX_FIRE = 8;

    public static final int CHOKE_REACH = 5;
    public static final int CHOKE_GRAB = 14;
    public static final int CHOKE_BEAT = 20;
    public static final int CHOKE_BURN = 34;

    public static final int PIERCE_REACH = 4;
    public static final int PIERCE_GRAB = 10;
    public static final int PIERCE_BEAT = 14;
    public static final int PIERCE_FIRE = 20;
    public static final int PIERCE_LIMP = 3;

    public static final int RELEASE_TICKS = 24;

    public static final float SHOOT_TICKS = 1.5f;

    public static final double DASH_STEP_1 = 1.4D;
    public static final double DASH_STEP_2 = 2.4D;
    public static final double DASH_SPEED = 3.2D;
    public static final double DASH_MIN_STEP = 0.6D;
    public static final double DASH_BRAKE = 0.5D;
    public static final int DASH_MAX_TICKS = 24;
    public static final int DASH_STUCK_TICKS = 2;
    public static final double DASH_LIFT_PER_BLOCK = 0.12D;
    public static final double DASH_LIFT_MAX = 1.6D;
    public static final double DASH_LEAD_MAX = 6.0D;
    public static final double REACH = 1.6D;
    public static final double MAX_RANGE = 32.0D;
    public static final double HERO_HALF_WIDTH = 0.30D;

    public static final double CHOKE_GROUND_F = 0.42D;
    public static final double CHOKE_GROUND_R = 0.10D;
    public static final double CHOKE_GROUND_U = 1.85D;
    public static final double CHOKE_AIR_F = 0.56D;
    public static final double CHOKE_AIR_R = 0.10D;
    public static final double CHOKE_AIR_U = 1.42D;
    public static final double CHOKE_CLEARANCE = 0.32D;
    public static final double FLIGHT_RISE = 1.10D;
    public static final double FACE_GAP = 0.28D;
    public static final double PIERCE_CLEARANCE = 0.12D;
    public static final double MAX_WIDTH = 3.20D;
    public static final double MAX_HEIGHT = 7.00D;

    public static final int MODE_NORMAL = 0;

    public static final int MODE_COLLAR = 1;

    public static final double COLLAR_HEIGHT = 2.2D;

    public static final double COLLAR_WIDTH = 1.2D;

    public static final double COLLAR_EYES = 0.6D;

    public static final double COLLAR_STANDOFF = 0.42D;

    public static final double COLLAR_CHOKE_ABOVE = 0.22D;

    public static final int COLLAR_GRAB = 18;

    public static final int COLLAR_REACH = 4;

    public static final double COLLAR_BELOW_EYES = 0.42D;

    /**
     * Chooses collar mode for tall, high-eyed or wide targets. Height 2.5 gives true. Width 1.5
     * with eyeAbove 0.0 gives true, since 0.0 > -0.2. Width 1.0, height 1.8 and eyeAbove 0.3 give
     * false.
     */
    public static boolean collar(double width, double height, double eyeAbove) {
        return height > COLLAR_HEIGHT
                || eyeAbove > COLLAR_EYES
                || (width > COLLAR_WIDTH && eyeAbove > -0.2D);
    }

    public static final double[] MECH_ANCHORS = {5.34D, 1.25D, 4.98D, 1.2D};

    public static final float EYE_X = 0.1415625F;
    public static final float EYE_Y = -0.21460937F;
    public static final float EYE_Z = -0.2840625F;

    /**
     * Only that one type id string has anchors; any other id, including null, returns null, so
     * callers must check before indexing.
     */
    public static double[] anchors(String typeId) {
        return "brivilia:lexcorp_mech".equals(typeId) ? MECH_ANCHORS : null;
    }

    /**
     * Needs out of length at least 2. Example for a chokehold with front 1.0, eye 3.0 and heroEye
     * 1.6: out[0] = -(1.0 + 0.42) = -1.42, and out[1] = 1.4 + 0.22 = 1.62.
     */
    public static void collarPlan(int move, double front, double eye, double heroEye, double[] out) {
        out[0] = -(front + COLLAR_STANDOFF);
        out[1] = (eye - heroEye) + (move == MOVE_CHOKEHOLD ? COLLAR_CHOKE_ABOVE : 0.0D);
    }

    /**
     * Quintic ease over COLLAR_GRAB ticks. a = 9 gives t = 0.5 and the result 0.5; a ≤ 0 gives 0,
     * and a ≥ 18 gives 1.
     */
    public static double collarCurve(double a) {
        double t = Math.max(0.0D, Math.min(1.0D, a / COLLAR_GRAB));
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    public static int landTicks(double drop) {
        // Clamps 8 + 3·drop to 12..30, then truncates. drop 2 gives 14, drop 0 gives 12, and drop
        // 10 gives 30.
        return (int) Math.max(12, Math.min(30, 8 + drop * 3.0D));
    }

    private Finisher40() {
    }

    /**
     * Any unknown move returns an empty string rather than null.
     */
    public static String moveId(int move) {
        return move == MOVE_CHOKEHOLD ? ID_CHOKEHOLD : move == MOVE_EYE_PIERCE ? ID_EYE_PIERCE : "";
    }

    /**
     * Calling equals on the constant tolerates a null id; null and unknown ids map to MOVE_NONE.
     */
    public static int move(String id) {
        if (ID_CHOKEHOLD.equals(id)) {
            return MOVE_CHOKEHOLD;
        }
        return ID_EYE_PIERCE.equals(id) ? MOVE_EYE_PIERCE : MOVE_NONE;
    }

    /**
     * Out-of-range phases return "?" instead of throwing.
     */
    public static String phaseName(int phase) {
        return phase >= 0 && phase < PHASE_NAMES.length ? PHASE_NAMES[phase] : "?";
    }

    public static String outcomeName(int outcome) {
        return outcome >= 0 && outcome < OUTCOME_NAMES.length ? OUTCOME_NAMES[outcome] : "?";
    }

    public static int grabTicks(int move) {
        // Every move other than chokehold, including MOVE_NONE, gets the pierce timing.
        return move == MOVE_CHOKEHOLD ? CHOKE_GRAB : PIERCE_GRAB;
    }

    public static int grabTicks(int move, int mode) {
        // Collar mode overrides the per-move grab length with 18 ticks.
        return mode == MODE_COLLAR ? COLLAR_GRAB : grabTicks(move);
    }

    public static int beatTicks(int move) {
        return move == MOVE_CHOKEHOLD ? CHOKE_BEAT : PIERCE_BEAT;
    }

    public static int fireTicks(int move, int outcome) {
        // Chokehold burns for 34 ticks; any other move fires for 20.
        return move == MOVE_CHOKEHOLD ? CHOKE_BURN : PIERCE_FIRE;
    }

    /**
     * Eased progress across CHOKE_BURN ticks. f = 17 gives smooth(0.5) = 0.5; negative f gives 0,
     * and f ≥ 34 gives 1.
     */
    public static float burn(float f) {
        if (f < 0.0F) {
            return 0.0F;
        }
        return smooth(f / CHOKE_BURN);
    }

    /**
     * Cubic smoothstep after clamping to 0..1; for example x = 0.25 gives 0.0625 · 2.5 = 0.15625.
     */
    public static float smooth(float x) {
        float t = x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
        return t * t * (3.0F - 2.0F * t);
    }

    public static double smooth(double x) {
        double t = x < 0.0D ? 0.0D : x > 1.0D ? 1.0D : x;
        return t * t * (3.0D - 2.0D * t);
    }

    /**
     * Quintic curve whose slope and curvature are both zero at 0 and 1, so it starts and stops
     * more gently than smooth.
     */
    public static float smoother(float x) {
        float t = x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    public static float clamp01(float x) {
        return x < 0.0F ? 0.0F : x > 1.0F ? 1.0F : x;
    }

    /**
     * Forward and right unit vectors for a yaw in degrees. Yaw 0 gives forward (0, 1) along +z and
     * right (-1, 0); yaw 90 gives forward (-1, 0).
     */
    public static double fx(float yaw) {
        return -Math.sin(Math.toRadians(yaw));
    }

    public static double fz(float yaw) {
        return Math.cos(Math.toRadians(yaw));
    }

    public static double rx(float yaw) {
        return -Math.cos(Math.toRadians(yaw));
    }

    public static double rz(float yaw) {
        return -Math.sin(Math.toRadians(yaw));
    }

    /**
     * Inverse of fx and fz: yawTo(fx(y), fz(y)) returns y expressed in -180..180. dx 0 with dz 1
     * gives 0.
     */
    public static float yawTo(double dx, double dz) {
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Neck height above the feet is the eye height minus min(0.25, 0.13·height), but never below
     * 35% of the height. For height 1.8 and eye 1.62 this is 1.62 - 0.234 = 1.386.
     */
    public static double neck(double height, double eye) {
        return Math.max(0.35D * height, eye - Math.min(0.25D, 0.13D * height));
    }

    public static double throatDepth(double width) {
        // Width 0.6 gives 0.27; very narrow targets are floored at 0.12.
        return Math.max(0.12D, 0.45D * width);
    }

    public static double faceDistance(double width) {
        // Half the width plus 0.38, floored at 0.81. Width 0.6 gives 0.68, which is raised to
        // 0.81; width 1.4 gives 1.08.
        return Math.max(0.81D, 0.3D + 0.5D * width + 0.08D);
    }

    /**
     * Fills out[0..3] with the forward offset, right offset, vertical offset and extra lift. A
     * grounded chokehold with height 1.8, eye 1.62 and width 0.6 gives neck 1.386 and out = {0.69,
     * 0.10, 0.464, 0}, because 0.32 + 1.386 - 1.85 = -0.144 is clamped to 0.
     */
    public static void plan(int move, boolean airborne, boolean victimOnGround, double width, double height,
                            double eye, double heroEye, double[] out) {
        if (move == MOVE_CHOKEHOLD) {
            double neck = neck(height, eye);
            double f = airborne ? CHOKE_AIR_F : CHOKE_GROUND_F;
            double r = airborne ? CHOKE_AIR_R : CHOKE_GROUND_R;
            double u = airborne ? CHOKE_AIR_U : CHOKE_GROUND_U;
            // In the air, lift applies only while the victim still stands on the ground. On the
            // ground, lift is the amount by which the neck plus the clearance exceeds the hold
            // height u.
            double lift = airborne
                    ? (victimOnGround ? FLIGHT_RISE : 0.0D)
                    : Math.max(0.0D, CHOKE_CLEARANCE + neck - u);
            out[0] = f + throatDepth(width);
            out[1] = r;
            out[2] = u - neck;
            out[3] = lift;
            return;
        }

        // The pierce stands faceDistance ahead with no sideways offset, and out[2] is the hero's
        // eye height minus the victim's. On the ground, lift makes up any shortfall below
        // PIERCE_CLEARANCE: up 0.05 gives lift 0.07.
        double d = faceDistance(width);
        double up = heroEye - eye;
        double lift = airborne
                ? (victimOnGround ? FLIGHT_RISE : 0.0D)
                : Math.max(0.0D, PIERCE_CLEARANCE - up);
        out[0] = d;
        out[1] = 0.0D;
        out[2] = up;
        out[3] = lift;
    }

    public static double victimCurve(int move, double a) {
        // Chokehold eases over ticks 5..14 and pierce over ticks 4..10; a chokehold at a = 9.5
        // gives 0.5.
        if (move == MOVE_CHOKEHOLD) {
            return smooth((a - 5.0D) / 9.0D);
        }
        return smooth((a - 4.0D) / 6.0D);
    }

    public static double heroLiftCurve(int move, boolean airborne, double a, double r) {
        // Chokehold rises over ticks 5..14, pierce over ticks 0..10.
        double up = move == MOVE_CHOKEHOLD ? smooth((a - 5.0D) / 9.0D) : smooth(a / 10.0D);
        // On the ground, with r non-negative, the lift fades as r runs from 4 to 16, so r = 10
        // halves it. A negative r skips the fade.
        if (r >= 0.0D && !airborne) {
            up *= 1.0D - smooth((r - 4.0D) / 12.0D);
        }
        return up;
    }

    /**
     * Builds a target point from the hero position: pf along the yaw's forward, pr along its
     * right, and pu straight up. It then moves from the start (sx, sy, sz) toward that target by
     * k. k = 0 keeps the start, k = 1 lands on the target, and k is not clamped.
     */
    public static void holdFeet(double hx, double hy, double hz, float yaw, double pf, double pr, double pu,
                                double sx, double sy, double sz, double k, double[] out) {
        double fxv = fx(yaw);
        double fzv = fz(yaw);
        double rxv = rx(yaw);
        double rzv = rz(yaw);

        double tx = hx + fxv * pf + rxv * pr;
        double ty = hy + pu;
        double tz = hz + fzv * pf + rzv * pr;

        out[0] = sx + (tx - sx) * k;
        out[1] = sy + (ty - sy) * k;
        out[2] = sz + (tz - sz) * k;
    }

    /**
     * Returns the Euclidean distance from the point to the nearest point of the box, and 0 when
     * the point is inside. The point (3, 0, 0) against a unit box from 0 to 1 gives 2.
     */
    public static double pointToBox(double x, double y, double z,
                                    double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double dx = Math.max(Math.max(minX - x, 0.0D), x - maxX);
        double dy = Math.max(Math.max(minY - y, 0.0D), y - maxY);
        double dz = Math.max(Math.max(minZ - z, 0.0D), z - maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static float wrap(float deg) {
        return Mth.m_14177_(deg);
    }
}
