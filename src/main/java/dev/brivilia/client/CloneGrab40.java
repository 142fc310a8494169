/*
 * Drives the arm, torso and leg pose of a grab action as a layer on top of the player-animation
 * model. update() runs once per tick and moves a blend weight toward 1 while action 9 is between
 * REACH_START and tick 57. setupAnim(delta) runs before each frame: it blends the weight across
 * the tick, then picks a hold pose that aims the right arm at the target, or a keyframed throw
 * pose once the action passes THROW_START plus 6. get3DTransform then blends each part toward the
 * angles stored in the shared fields.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.clone27.client.CloneAnimator37;
import dev.brivilia.power.GrabRig36;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Grab animation layer: reach, hold and throw. */
public final class CloneGrab40 implements IAnimation {
    /**
     * Keyframe times in ticks since the throw began; each value array is read with the time array
     * named in its key() calls, so lengths must match (four here, three for SWING_T and LEAN_T).
     */
    private static final double[] THROW_T = {0.0, 2.0, 4.5, 10.0};
    private static final float[] ARM_X = {-2.75f, -1.55f, -0.75f, -0.35f};
    private static final float[] ARM_Y = {0.45f, -0.15f, -0.65f, -0.2f};
    private static final float[] ARM_Z = {0.2f, 0f, -0.1f, 0f};
    private static final float[] ARM_BEND = {-0.62f, -0.06f, -0.22f, -0.18f};
    private static final double[] SWING_T = {0.0, 2.5, 10.0};
    private static final float[] TWIST = {-0.42f, 0.38f, 0f};
    private static final float[] LEFT_X = {-1.15f, 0.55f, -0.1f};
    private static final float[] LEFT_Y = {0.35f, 0.05f, 0f};
    private static final float[] LEFT_Z = {-0.05f, -0.25f, -0.08f};
    private static final float[] LEFT_BEND = {-0.35f, -0.75f, -0.3f};
    private static final float[] RIGHT_LEG = {0.32f, 0.42f, 0.05f};
    private static final float[] LEFT_LEG = {-0.3f, -0.48f, -0.05f};
    private static final double[] LEAN_T = {0.0, 2.0, 10.0};
    private static final float[] LEAN = {0.16f, -0.24f, 0f};
    private static final float REACH_BEND = -0.08f;
    private static final float HOLD_BEND = -0.22f;
    private static final float GUARD_BEND = -0.6f;

    private final CloneAnimator37.Rig rig;

    /**
     * weight is the tick value and oldWeight the previous tick's, so setupAnim can blend between
     * them with the partial tick.
     */
    private float weight;
    private float oldWeight;
    private float amount;
    private float legWeight;
    private float lean;
    private float twist;
    private float rightX;
    private float rightY;
    private float rightZ;
    private float rightBend;
    private float leftX;
    private float leftY;
    private float leftZ;
    private float leftBend;
    private float rightLeg;
    private float leftLeg;
    /**
     * Last computed arm pitch and yaw toward the grip point; they keep their values when no target
     * or no usable direction exists, and reset() restores them.
     */
    private float aimX = -1.6f;
    private float aimY;

    static final float REACH_START = 1f;
    static final float THROW_START = 34f;

    public CloneGrab40(CloneAnimator37.Rig rig) {
        this.rig = rig;
    }

    public void reset() {
        oldWeight = 0f;
        weight = 0f;
        aimX = -1.6f;
        aimY = 0f;
    }

    /**
     * The weight rises 0.34 per active tick, reaching 1 after three ticks (0.34, 0.68, then 1.02
     * capped to 1), and falls 0.2 per inactive tick, so full release takes about five ticks.
     */
    public void update() {
        float age = rig.action() == 9 ? rig.actionAge(0f) : -1f;
        // active from reach start until tick 57 of the grab action
        boolean enter = rig.alive() && age >= REACH_START && age < 57f;
        oldWeight = weight;
        weight = enter ? Math.min(1f, weight + 0.34f) : Math.max(0f, weight - 0.2f);
    }

    @Override
    public boolean isActive() {
        // Stays active while either tick value is positive, so the frame after the weight reaches
        // zero can still blend out.
        return weight > 0f || oldWeight > 0f;
    }

    @Override
    public void setupAnim(float delta) {
        float weight = Mth.m_14179_(delta, oldWeight, this.weight);
        amount = GrabRig36.smooth(weight);
        posed = amount > 0f;
        if (!posed) {
            throwPhase = false;
            return;
        }

        // Outside action 9 the age is 99, which is past THROW_START plus 6 and so selects the
        // throw pose.
        float age = rig.action() == 9 ? rig.actionAge(delta) : 99f;
        double rel = age >= THROW_START ? (double) (age - THROW_START) : -1d;
        legWeight = rig.flying() && !rig.onGround()
                ? 0f : 1f - Mth.m_14036_(rig.walkSpeed() * 2.5f, 0f, 1f);
        // Six ticks of wind-up come before the throw: at age 37, rel is 3 and the hold pose
        // receives 3 / 6 = 0.5 as its wind-up; from age 40 the throw pose runs with u = age - 40.
        throwPhase = rel >= 6d;
        if (throwPhase) {
            throwPose(rel - 6d);
        } else {
            holdPose(delta, age - REACH_START, rel < 0d ? 0f
                    : Mth.m_14036_((float) rel / 6f, 0f, 1f));
        }
        // forearms may only bend backward
        rightBend = Math.min(0f, rightBend);
        leftBend = Math.min(0f, leftBend);
        // Shared frame counter on CloneAnimator37, bumped once per posed frame.
        CloneAnimator37.grabFrames++;
    }

    /**
     * posed gates get3DTransform so an inactive layer returns every incoming value untouched.
     */
    private boolean posed;
    private boolean throwPhase;

    private void holdPose(float delta, double age, float windup) {
        float enter = GrabRig36.smooth(windup);
        LivingEntity target = rig.target();
        // Without a target the reach and hold timers are pushed to their end, and aim() is skipped
        // so the last aim angles stay in use.
        if (target == null) {
            age = 99d;
        }
        // Reach finishes 2.5 ticks after REACH_START; the torso first leans to -0.16 over that
        // time, then moves from -0.16 to 0.07 over the next 4.5 ticks.
        float reachT = GrabRig36.smooth((float) (Math.max(0d, age) / 2.5d));
        float torso = age < 2.5d ? -0.16f * reachT
                : Mth.m_14179_(GrabRig36.smooth((float) ((age - 2.5d) / 4.5d)), -0.16f, 0.07f);
        lean = torso + 0.10f * enter;
        twist = -0.42f * enter;
        rightZ = 0f;
        float hold = GrabRig36.smooth((float) (Math.max(0d, age) / 5d));
        // The elbow moves from REACH_BEND to HOLD_BEND over five ticks, and the wind-up then
        // carries it toward the first throw key.
        rightBend = Mth.m_14179_(enter, Mth.m_14179_(hold, REACH_BEND, HOLD_BEND), ARM_BEND[0]);
        if (target != null) {
            Vec3 point = target.m_20318_(delta);
            aim(delta, GrabRig36.grip(target, point, rig.position(delta)));
        }
        // The arm pitch is offset by the elbow lead for the current bend, so the bent forearm
        // still points along the aim.
        float lead = GrabAnim36.elbowLead(rightBend);
        rightX = aimX - lead;
        rightY = aimY;
        leftX = Mth.m_14179_(enter, -0.3f, LEFT_X[0]);
        leftY = Mth.m_14179_(enter, 0.1f, LEFT_Y[0]);
        leftZ = Mth.m_14179_(enter, -0.14f, LEFT_Z[0]);
        leftBend = Mth.m_14179_(enter, GUARD_BEND, LEFT_BEND[0]);
        rightLeg = Mth.m_14179_(enter, 0.18f, 0.32f);
        leftLeg = Mth.m_14179_(enter, -0.22f, LEFT_LEG[0]);
    }

    private void aim(float delta, Vec3 grip) {
        // Twist is subtracted from the body yaw so the aim frame follows the twisted torso.
        float yaw = rig.bodyYawDeg() - (float) Math.toDegrees(twist);
        Vec3 f = GrabRig36.forward(yaw);
        Vec3 r = GrabRig36.right(yaw);
        double scale = 0.975f;
        // The shoulder sits 1.376 * 0.975 - 0.7 = 0.6416 above the pivot at height 0.7 and 0.3125
        // * 0.975 = 0.3047 to the right; the lean tips that offset forward by -0.6416 * sin(lean).
        double towardShoulder = 1.376d * scale - 0.7d;
        double c = Math.cos(lean);
        double s = Math.sin(lean);
        Vec3 shoulder = rig.position(delta).m_82520_(0d, 0.7d + towardShoulder * c, 0d)
                .m_82549_(f.m_82490_(-towardShoulder * s))
                .m_82549_(r.m_82490_(0.3125d * scale));
        Vec3 to = grip.m_82546_(shoulder);
        double toF = to.m_82526_(f);
        double toR = to.m_82526_(r);
        double toU = to.f_82480_;
        // Rotates the up and forward components by the lean, putting the target direction into the
        // torso's frame.
        double up = toU * c - toF * s;
        double fwd = toU * s + toF * c;
        double len = Math.sqrt(up * up + fwd * fwd + toR * toR);
        // A grip almost on the shoulder gives no direction, so the previous aim is kept rather
        // than dividing by a near-zero length.
        if (len < 1e-4d) {
            return;
        }
        // Pitch is minus the angle from straight down: a level target gives about -1.571, straight
        // up gives -3.14 clamped to -3.05, straight down gives 0 clamped to -0.15; yaw is the
        // sideways angle, clamped to [-1.2, 1.9].
        aimX = (float) Mth.m_14008_(-Math.acos(Mth.m_14008_(-up / len, -1d, 1d)), -3.05d, -0.15d);
        aimY = (float) Mth.m_14008_(Math.atan2(toR / len, fwd / len), -1.2d, 1.9d);
    }

    private void throwPose(double u) {
        // For the first 1.2 ticks the arm blends from the held aim, corrected by the elbow lead of
        // the first bend key, into the keyed throw angles, so the throw starts where the hold left
        // the arm.
        float settle = GrabRig36.smooth((float) (u / 1.2d));
        rightBend = key(u, THROW_T, ARM_BEND);
        float cocked = aimX - GrabAnim36.elbowLead(ARM_BEND[0]);
        rightX = Mth.m_14179_(settle, cocked, key(u, THROW_T, ARM_X));
        rightY = Mth.m_14179_(settle, aimY, key(u, THROW_T, ARM_Y));
        rightZ = key(u, THROW_T, ARM_Z);
        twist = key(u, SWING_T, TWIST);
        lean = key(u, LEAN_T, LEAN);
        leftX = key(u, SWING_T, LEFT_X);
        leftY = key(u, SWING_T, LEFT_Y);
        leftZ = key(u, SWING_T, LEFT_Z);
        leftBend = key(u, SWING_T, LEFT_BEND);
        rightLeg = key(u, SWING_T, RIGHT_LEG);
        leftLeg = key(u, SWING_T, LEFT_LEG);
    }

    /**
     * Before the first time key it returns the first value and after the last it returns the last;
     * in between it finds the segment and smooths the fraction, e.g. t = 3 on THROW_T lies in
     * [2.0, 4.5] with fraction 0.4, between ARM_X -1.55 and -0.75.
     */
    private static float key(double t, double[] times, float[] values) {
        if (t <= times[0]) {
            return values[0];
        }
        for (int i = 0; i + 1 < times.length; i++) {
            if (t <= times[i + 1]) {
                float f = GrabRig36.smooth((float) ((t - times[i]) / (times[i + 1] - times[i])));
                return Mth.m_14179_(f, values[i], values[i + 1]);
            }
        }
        return values[values.length - 1];
    }

    /**
     * Moves current toward target by amount along the shorter way: the radian gap goes to degrees
     * for Mth.m_14177_ and back to radians before scaling.
     */
    private static float angle(float current, float target, float amount) {
        return current + Mth.m_14177_((float) Math.toDegrees(target - current))
                * (float) (Math.PI / 180d) * amount;
    }

    private static Vec3f bend(Vec3f current, float target, float amount) {
        // x moves toward 0 and y toward the target by amount, while z is passed through.
        float x = Mth.m_14179_(amount, current.getX(), 0f);
        float y = Mth.m_14179_(amount, current.getY(), target);
        // anatomic bend is backward (negative plane) - never bend toward +y.
        if (y * Mth.m_14089_(x) > 0f) {
            y = 0f;
        }
        return new Vec3f(x, y, current.getZ());
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float delta, Vec3f value) {
        if (!posed) {
            return value;
        }
        // Body twist is added to the incoming yaw scaled by amount, not taken via angle(), so it
        // stacks on the base rotation.
        float a = amount;
        float x = value.getX();
        float y = value.getY();
        float z = value.getZ();
        switch (part) {
            case "body":
                if (type == TransformType.ROTATION) {
                    return new Vec3f(angle(x, lean, a), y + twist * a, angle(z, 0f, a));
                }
                return value;
            case "rightArm":
                if (type == TransformType.ROTATION) {
                    return new Vec3f(GrabAnim36.armPitch(x, rightX, a), angle(y, rightY, a),
                            angle(z, rightZ, a));
                }
                if (type == TransformType.BEND) {
                    return bend(value, rightBend, a);
                }
                return value;
            case "leftArm":
                if (type == TransformType.ROTATION) {
                    return new Vec3f(GrabAnim36.armPitch(x, leftX, a), angle(y, leftY, a),
                            angle(z, leftZ, a));
                }
                if (type == TransformType.BEND) {
                    return bend(value, leftBend, a);
                }
                return value;
            case "rightLeg":
            case "leftLeg":
                // Legs follow only when legWeight is positive: it is zero while flying off the
                // ground, and otherwise falls as walk speed rises (speed 0.2 gives 0.5 before
                // Mth.m_14036_).
                if (type == TransformType.ROTATION && legWeight > 0f) {
                    float weight = a * legWeight;
                    boolean right = part.equals("rightLeg");
                    return new Vec3f(angle(x, right ? rightLeg : leftLeg, weight), y,
                            angle(z, right ? 0.05f : -0.05f, weight));
                }
                return value;
            default:
                return value;
        }
    }
}
