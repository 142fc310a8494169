/*
 * Poses a player's body, arms and legs on the client while they hold a grabbed entity or throw it,
 * as a PlayerAnimator layer. The tick handler gives each player in the level one layer and calls
 * update once per client tick. update fades a weight in or out from the ability state. Each frame,
 * setupAnim picks either the hold pose, which aims the right arm at the target's grip point, or
 * the keyframed throw pose, and it may also blend in a flight pose. get3DTransform applies the
 * stored angles to each body part, and the render handler records the final elbow bends in public
 * counters.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.power.GrabFlyPose45;
import dev.brivilia.power.GrabRig36;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the client only, so both static handlers below are
 * subscribed without explicit registration.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class GrabAnim36 implements IAnimation {

    private static final ResourceLocation KEY = new ResourceLocation("brivilia", "grab_anim36");
    private static final int PRIORITY = 1165;
    /**
     * Entries for players no longer in the level are dropped each tick. The map is also cleared
     * whenever the client level object changes.
     */
    private static final Map<AbstractClientPlayer, GrabAnim36> LAYERS = new WeakHashMap<>();
    /**
     * Last client level seen by tick, compared by identity; when a different level object appears,
     * LAYERS is cleared.
     */
    private static Object level;

    /**
     * Public read-outs and frame counters, written from the render handler, setupAnim, holdPose
     * and bend.
     */
    public static float lastRightElbowBend;
    public static float lastLeftElbowBend;
    public static long reverseBendFrames;
    public static long grabPoseFrames;
    public static long throwPoseFrames;
    public static long bendGuardClamps;
    public static float lastElbowLead;

    // ---------------------------------------------------------------------
    //  Pose constants.
    //
    //  Values are PlayerAnimator ROTATION / BEND track values
    //  (x=pitch, y=yaw, z=roll), in radians.
    // ---------------------------------------------------------------------

    private static final double[] THROW_T = {0.0, 2.0, 4.5, 10.0};
    /**
     * Right-arm throw tracks with one value per THROW_T time; key() needs each track to be exactly
     * as long as its time array.
     */
    private static final float[] ARM_X = {-2.75f, -1.55f, -0.75f, -0.35f};
    private static final float[] ARM_Y = {0.45f, -0.15f, -0.65f, -0.20f};
    private static final float[] ARM_Z = {0.20f, 0.0f, -0.10f, 0.0f};
    private static final float[] ARM_BEND = {-0.62f, -0.06f, -0.22f, -0.18f};
    /**
     * Times for the twist, left-arm and leg tracks below, each of which holds three values.
     */
    private static final double[] SWING_T = {0.0, 2.5, 10.0};
    private static final float[] TWIST = {-0.42f, 0.38f, 0.0f};
    private static final float[] LEFT_X = {-1.15f, 0.55f, -0.10f};
    private static final float[] LEFT_Y = {0.35f, 0.05f, 0.0f};
    private static final float[] LEFT_Z = {-0.05f, -0.25f, -0.08f};
    private static final float[] LEFT_BEND = {-0.35f, -0.75f, -0.30f};
    private static final float[] RIGHT_LEG = {0.32f, 0.42f, 0.05f};
    private static final float[] LEFT_LEG = {-0.30f, -0.48f, -0.05f};
    /**
     * Times for the LEAN track, in ticks after the throw keyframes begin.
     */
    private static final double[] LEAN_T = {0.0, 2.0, 10.0};
    private static final float[] LEAN = {0.16f, -0.24f, 0.0f};

    /** Right-elbow bend while reaching for the target, easing to the bend while holding it. */
    private static final float REACH_BEND = -0.08f;
    private static final float HOLD_BEND = -0.22f;

    /** Left-arm guard bend. */
    private static final float GUARD_BEND = -0.60f;

    /** Arm segment lengths in model pixels: shoulder to elbow, elbow to hand. */
    private static final float ELBOW_BELOW_SHOULDER = 4.0f;
    private static final float HAND_BELOW_ELBOW = 4.5f;

    /**
     * Right-arm pitch written every posed frame, and a count of frames that used a flight pose.
     */
    public static float lastRightArmPitch;
    public static long flightPoseFrames;

    private final AbstractClientPlayer player;
    /**
     * Entity id of the grabbed target, or a negative value when nothing is held.
     */
    private int grabId = -1;
    /**
     * Game time at which the current throw started; Long.MIN_VALUE means no throw is tracked.
     */
    private long throwStart = Long.MIN_VALUE;
    /**
     * throwTicks from the previous tick, used to detect the jump that marks a new throw.
     */
    private int lastThrowTicks;
    /**
     * Weights from the last two ticks; setupAnim interpolates between them using the partial tick.
     */
    private float weight;
    private float oldWeight;
    /**
     * True when the smoothed weight is above zero; get3DTransform and the render handler do
     * nothing otherwise.
     */
    private boolean posed;
    private boolean throwPhase;
    private float amount;
    private float legWeight;

    /**
     * Pose targets in radians, written by holdPose or throwPose and read by get3DTransform.
     */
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
     * Aim angles persist across frames, because aim leaves them unchanged when there is no target
     * or the goal sits on the shoulder.
     */
    private float aimX = -1.6f;
    private float aimY;
    private float fly;
    /**
     * Either null or flyCopy, so it never refers to the shared pose object returned by GrabFly45.
     */
    private GrabFlyPose45 flyPose;
    private final GrabFlyPose45 flyCopy = new GrabFlyPose45();
    private boolean heating;
    /**
     * Elbow bend in the forward plane for each arm, as computed by bend(); the render handler
     * falls back to these values.
     */
    private float outRight;
    private float outLeft;

    private GrabAnim36(AbstractClientPlayer player) {
        this.player = player;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled. The level check runs before the null check, so leaving a
        // world also clears the map.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) { LAYERS.clear(); level = mc.f_91073_; }
        if (mc.f_91073_ == null || mc.m_91104_()) return;
        // Drops layers of players who are no longer in the level, even though the map's keys are
        // weak.
        LAYERS.keySet().retainAll(mc.f_91073_.m_6907_());
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                PlayerAnimationAccess.getPlayerAssociatedData(p);
            GrabAnim36 layer;
            // The layer lives in the player's animation data, so it survives a LAYERS clear and is
            // registered with the animator only once.
            if (data.get(KEY) instanceof GrabAnim36 existing) layer = existing;
            else {
                layer = new GrabAnim36(p);
                data.set(KEY, layer);
                PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, layer);
            }
            LAYERS.put(p, layer);
            layer.update();
        }
    }

    @SubscribeEvent
    public static void rendered(RenderPlayerEvent.Post event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        GrabAnim36 layer = LAYERS.get(p);
        // First-person passes are skipped, so the counters reflect only third-person renders.
        if (layer == null || !layer.posed || FirstPersonMode.isFirstPersonPass()) return;
        float right = layer.outRight;
        float left = layer.outLeft;
        try {
            // Prefers the animator's final bend, which already includes every layer. Any failure
            // there keeps this layer's own values.
            if (p instanceof IAnimatedPlayer ap) {
                AnimationApplier anim = ap.playerAnimator_getAnimation();
                if (anim != null && anim.isActive()) {
                    right = sagittal(anim.getBend("rightArm"));
                    left = sagittal(anim.getBend("leftArm"));
                }
            }
        } catch (Throwable ignored) {}
        lastRightElbowBend = right;
        lastLeftElbowBend = left;
        grabPoseFrames++;
        if (layer.throwPhase) throwPoseFrames++;
        // A positive bend of more than 0.01 on either arm counts the frame as a reverse bend.
        if (right > 0.01f || left > 0.01f) reverseBendFrames++;
    }

    /**
     * Reads the pair as (axis, angle) and returns angle times the cosine of the axis. For example,
     * axis 0 with angle -0.5 gives -0.5, while an axis of π/2 gives about 0. Returns 0 when any
     * part of the pair is null.
     */
    private static float sagittal(Pair<Float, Float> bend) {
        return bend == null || bend.getLeft() == null || bend.getRight() == null
            ? 0.0f
            : bend.getRight() * Mth.m_14089_(bend.getLeft());
    }

    /**
     * Every player-state check, the suit check, the combo check and the persistent ultimate flag
     * must all pass before the grab pose may show.
     */
    private static boolean usable(AbstractClientPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_5803_() && !p.m_20159_()
            && ClientPowers.suited(p) && !Combo24Client.active(p)
            && !p.getPersistentData().m_128471_("sr_ultimate26_active");
    }

    private void update() {
        ClientPowers.AbilityState a = ClientPowers.getAbilities(player);
        long now = player.m_9236_().m_46467_();
        int throwTicks = a.throwTicks();
        // A rise of more than 2 in throwTicks marks a new throw. The start is back-dated by 16
        // minus throwTicks ticks from when the state arrived: throwTicks 14 received at tick 1000
        // gives throwStart 998. Values above 16 give no offset.
        if (throwTicks > lastThrowTicks + 2) throwStart = a.receivedAt() - Math.max(0, 16 - throwTicks);
        lastThrowTicks = throwTicks;
        grabId = a.grabbedEntityId();
        boolean usable = usable(player);
        if (!usable) throwStart = Long.MIN_VALUE;
        // A throw keeps the layer active for 17 ticks after it starts.
        boolean throwing = throwStart != Long.MIN_VALUE && now - throwStart < 17L;
        boolean active = usable && (grabId >= 0 || throwing);
        oldWeight = weight;
        // The weight fades in over three ticks (0.34, 0.68, 1.0) and out over five ticks at 0.20
        // per tick.
        weight = active ? Math.min(1.0f, weight + 0.34f) : Math.max(0.0f, weight - 0.20f);
        if (!active && weight <= 0.0f) throwStart = Long.MIN_VALUE;
    }

    /**
     * Stays active for one tick after the weight reaches zero, so the frame-by-frame interpolation
     * from oldWeight can finish.
     */
    @Override
    public boolean isActive() {
        return weight > 0.0f || oldWeight > 0.0f;
    }

    @Override
    public void setupAnim(float partial) {
        float w = Mth.m_14179_(partial, oldWeight, weight);
        amount = GrabRig36.smooth(w);
        posed = amount > 0.0f;
        if (!posed) { throwPhase = false; return; }
        double time = (double) player.m_9236_().m_46467_() + partial;
        // throwAge is -1 when no throw is tracked, which keeps the pose in the hold branch with
        // zero windup.
        double throwAge = throwStart == Long.MIN_VALUE ? -1.0 : time - throwStart;
        boolean flying = ClientPowers.get(player).flying() && !player.m_20096_();
        double walk = player.f_267362_.m_267711_(partial);
        // The leg pose fades out as the walk value rises and is gone at 0.4 or above; for example,
        // a walk of 0.2 leaves half the weight. Flying sets the weight to zero.
        legWeight = flying ? 0.0f : 1.0f - Mth.m_14036_((float) walk * 2.5f, 0.0f, 1.0f);
        // The first 6 ticks of a throw are windup inside the hold pose; after that, the keyframes
        // run from u = throwAge - 6.
        throwPhase = throwAge >= 6.0;
        if (throwPhase) {
            throwPose(throwAge - 6.0);
        } else {
            holdPose(partial, throwAge < 0.0 ? 0.0f : Mth.m_14036_((float) throwAge / 6.0f, 0.0f, 1.0f));
        }
        // Bends are forced to zero or below here, and bend() clamps them again after blending.
        rightBend = Math.min(0.0f, rightBend);
        leftBend = Math.min(0.0f, leftBend);
        lastRightArmPitch = rightX;
        // The flight pose is not blended during the throw phase.
        GrabFlyPose45 shared = throwPhase ? null : GrabFly45.pose(player, partial);
        if (shared != null) flyCopy.copyFrom(shared);
        flyPose = shared == null ? null : flyCopy;
        fly = shared == null ? 0.0f : GrabFly45.flight(player, partial);
        heating = ClientPowers.get(player).heating();
        if (flyPose != null) flightPoseFrames++;
    }

    private void holdPose(float partial, float windup) {
        // As the windup goes from 0 to 1, each hold value moves toward index 0 of its throw track,
        // so the throw begins where the hold ended.
        float w = GrabRig36.smooth(windup);
        Entity entity = grabId >= 0 ? player.m_9236_().m_6815_(grabId) : null;
        LivingEntity target =
            entity instanceof LivingEntity e ? e : null;
        // With no living target the age is 99, and the pose is treated as held for a long time.
        double age = target == null ? 99.0 : GrabClient36.holdAge(player, target.m_19879_(), partial);
        // Over the first 2.5 ticks the lean eases toward -0.16; the next 4.5 ticks carry it toward
        // 0.07.
        float lunge = age < 2.5
            ? -0.16f * GrabRig36.smooth((float) (age / 2.5))
            : Mth.m_14179_(GrabRig36.smooth((float) ((age - 2.5) / 4.5)), -0.16f, 0.07f);
        lean = lunge + 0.10f * w;
        twist = -0.42f * w;
        rightZ = 0.0f;
        // Over 5 ticks the reach bend eases to the hold bend, and the windup then pulls it toward
        // ARM_BEND[0].
        float held = GrabRig36.smooth((float) (age / 5.0));
        rightBend = Mth.m_14179_(w, Mth.m_14179_(held, REACH_BEND, HOLD_BEND), ARM_BEND[0]);
        if (target != null) {
            Vec3 feet = GrabClient36.groundFeet(player, target, partial);
            // If groundFeet finds no anchor, the target's interpolated position stands in for the
            // feet.
            if (feet == null) feet = target.m_20318_(partial);
            aim(partial, GrabRig36.grip(target, feet, player.m_20318_(partial)));
        }
        // Raise the arm pitch by the elbow's lead so the bent arm still puts the hand on the aim line.
        float lead = elbowLead(rightBend);
        lastElbowLead = lead;
        rightX = aimX - lead;
        rightY = aimY;
        // The left arm moves from a guard pose toward the first keyframe of each left-arm and leg
        // track.
        leftX = Mth.m_14179_(w, -0.30f, -1.15f);
        leftY = Mth.m_14179_(w, 0.10f, 0.35f);
        leftZ = Mth.m_14179_(w, -0.14f, LEFT_Z[0]);
        leftBend = Mth.m_14179_(w, -0.60f, LEFT_BEND[0]);
        rightLeg = Mth.m_14179_(w, 0.18f, RIGHT_LEG[0]);
        leftLeg = Mth.m_14179_(w, -0.22f, LEFT_LEG[0]);
    }

    private void aim(float partial, Vec3 goal) {
        // The twist is removed from the body yaw so the aim is measured in the frame of the
        // twisted torso.
        float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_)
            - (float) Math.toDegrees(twist);
        Vec3 f = GrabRig36.forward(bodyYaw);
        Vec3 r = GrabRig36.right(bodyYaw);
        // With scale 0.9375, shoulderUp is 1.29 - 0.7 = 0.59. The shoulder is that segment tilted
        // by the lean about a pivot 0.7 above the feet, set about 0.293 to the right.
        double scale = 1.875 / 2.0;
        double shoulderUp = 1.376 * scale - 0.7;
        double cos = Math.cos(lean);
        double sin = Math.sin(lean);
        Vec3 shoulder = player.m_20318_(partial).m_82520_(0.0, 0.7 + shoulderUp * cos, 0.0)
            .m_82549_(f.m_82490_(-shoulderUp * sin)).m_82549_(r.m_82490_(0.625 * 0.5 * scale));
        Vec3 d = goal.m_82546_(shoulder);
        double df = d.m_82526_(f);
        double dr = d.m_82526_(r);
        double du = d.f_82480_;
        // Rotates the up and forward parts of the offset by the lean, giving its direction in the
        // leaned body frame.
        double up = du * cos - df * sin;
        double fwd = du * sin + df * cos;
        double len = Math.sqrt(up * up + fwd * fwd + dr * dr);
        if (len < 1.0e-4) return;
        // Pitch is minus the angle from straight down. A level goal gives about -1.571, and a goal
        // straight up would give -π but is clamped to -3.05. Yaw comes from atan2 of right over
        // forward and is clamped to the range -1.2 to 1.9.
        aimX = (float) Mth.m_14008_(-Math.acos(Mth.m_14008_(-up / len, -1.0, 1.0)), -3.05, -0.15);
        aimY = (float) Mth.m_14008_(Math.atan2(dr / len, fwd / len), -1.2, 1.9);
    }

    private void throwPose(double u) {
        // Over the first 1.2 ticks, pitch and yaw blend from the aimed hold pose into the keyframe
        // values.
        float settle = GrabRig36.smooth((float) (u / 1.2));
        rightBend = key(u, THROW_T, ARM_BEND);
        // Ease from the aimed hold pose into the throw keyframes.
        float cocked = aimX - elbowLead(ARM_BEND[0]);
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
     * Angle by which an elbow bend of {@code bend} radians moves the hand off the
     * shoulder's pointing line, for a two-link arm of {@link #ELBOW_BELOW_SHOULDER}
     * and {@link #HAND_BELOW_ELBOW}.
     */
    static float elbowLead(float bend) {
        double rootToBend = ELBOW_BELOW_SHOULDER;
        double bendToGrip = HAND_BELOW_ELBOW;
        // For example, a bend of -0.22 gives atan2(4.5·sin(-0.22), 4 + 4.5·cos(-0.22)) ≈
        // atan2(-0.981, 8.392) ≈ -0.116, so holdPose raises the arm pitch by about 0.116. A bend
        // of 0 gives 0.
        return (float) Math.atan2(bendToGrip * Math.sin(bend), rootToBend + bendToGrip * Math.cos(bend));
    }

    /**
     * Smoothed piecewise interpolation over ascending times. It holds the first value before the
     * first time and the last value after the last time. For example, u = 3.25 on THROW_T falls
     * halfway between 2.0 and 4.5 and blends ARM_X[1] and ARM_X[2] by smooth(0.5).
     */
    private static float key(double t, double[] times, float[] values) {
        if (t <= times[0]) return values[0];
        for (int i = 0; i + 1 < times.length; i++) {
            if (t <= times[i + 1]) {
                float f = GrabRig36.smooth((float) ((t - times[i]) / (times[i + 1] - times[i])));
                return Mth.m_14179_(f, values[i], values[i + 1]);
            }
        }
        return values[values.length - 1];
    }

    private static float angle(float from, float to, float t) {
        // Wraps the difference in degrees so the blend takes the short way round. From 3.0 to
        // -3.0, the raw difference of -6.0 rad wraps to about +0.283, so the path passes through π
        // rather than through 0.
        return from + Mth.m_14177_((float) Math.toDegrees(to - from)) * 0.017453292f * t;
    }

    /** Interpolates arm pitch after moving both ends into the same window,
     *  so the lerp never spins the arm through the wrap seam. */
    static float armPitch(float from, float to, float t) {
        float a = pitchWindow(from);
        float b = pitchWindow(to);
        return a + (b - a) * t;
    }

    /** Pitch above which an arm angle is shifted down by one full turn. */
    private static final float ARM_PITCH_SEAM = 2.78f;
    private static final float REVERSE_EPS = 0.01f;

    private static float pitchWindow(float radians) {
        // Wraps the angle into one turn, then moves anything at or above 2.78 down by 2π, giving a
        // window of about -3.50 to 2.78. For example, -3.3 wraps to about 2.98 and returns to
        // -3.30, so pitches just past -π stay continuous.
        float r = Mth.m_14177_(radians * 57.295776f) * 0.017453292f;
        return r >= ARM_PITCH_SEAM ? r - (float) (2 * Math.PI) : r;
    }

    private Vec3f bend(Vec3f value, float target, float w, boolean right) {
        // Blends the bend axis toward 0 and the angle toward the target by w, then records their
        // forward-plane product for the render handler.
        float axis = Mth.m_14179_(w, value.getX(), 0.0f);
        float angle = Mth.m_14179_(w, value.getY(), target);
        float c = Mth.m_14089_(axis);
        if (angle * c > 0.0f) { angle = 0.0f; bendGuardClamps++; } // a forward-flexing elbow is clamped straight, never mirrored
        if (right) outRight = angle * c;
        else outLeft = angle * c;
        return new Vec3f(axis, angle, value.getZ());
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float partial, Vec3f value) {
        if (!posed) return value;
        // w is the smoothed grab weight; fw is nonzero only while a flight pose exists and scales
        // the flight-only targets.
        float w = amount;
        float x = value.getX();
        float y = value.getY();
        float z = value.getZ();
        float f = fly;
        GrabFlyPose45 fp = flyPose;
        float fw = fp == null ? 0.0f : w * f;
        return switch (part) {
            // Lean and twist apply with the grab weight. With a flight pose, the lean target moves
            // toward the flight pitch by f and the twist fades as f rises. Body position changes
            // only with a flight pose.
            case "body" -> type == TransformType.ROTATION
                ? (fp == null ? new Vec3f(angle(x, lean, w), y + twist * w, angle(z, 0.0f, w))
                    : new Vec3f(angle(x, Mth.m_14179_(f, lean, fp.bodyPitch), w),
                        y + twist * (1.0f - f) * w, angle(z, fp.bodyRoll * f, w)))
                : type == TransformType.POSITION && fp != null
                    ? new Vec3f(Mth.m_14179_(fw, x, 0f), Mth.m_14179_(fw, y, fp.bodyY), Mth.m_14179_(fw, z, 0f))
                    : value;
            // The torso changes only under a flight pose, with its rotation and bend blended
            // toward it by fw.
            case "torso" -> fp == null ? value
                : type == TransformType.ROTATION
                ? new Vec3f(angle(x, fp.torsoPitch, fw), angle(y, 0f, fw), angle(z, 0f, fw))
                : type == TransformType.BEND
                ? new Vec3f(Mth.m_14179_(fw, x, 0f), Mth.m_14179_(fw, y, 0f), z) : value;
            // The head follows the flight pose only when the player is not heating.
            case "head" -> fp == null || heating || type != TransformType.ROTATION ? value
                : new Vec3f(angle(x, fp.headPitch, fw), angle(y, fp.headYaw, fw), angle(z, 0f, fw));
            // Pitch goes through armPitch so the blend never crosses the wrap seam. The flight
            // blend by f happens inside, and the grab weight applies outside.
            case "rightArm" -> type == TransformType.ROTATION
                ? (fp == null ? new Vec3f(armPitch(x, rightX, w), angle(y, rightY, w), angle(z, rightZ, w))
                    // Blend the grab pose toward the flight pose.
                    : new Vec3f(armPitch(x, armPitch(rightX, fp.rArm[0], f), w),
                        angle(y, Mth.m_14179_(f, rightY, fp.rArm[1]), w),
                        angle(z, Mth.m_14179_(f, rightZ, fp.rArm[2]), w)))
                : type == TransformType.BEND ? bend(value, fp == null ? rightBend : Mth.m_14179_(f, rightBend, fp.rArm[3]), w, true) : value;
            case "leftArm" -> type == TransformType.ROTATION
                ? (fp == null ? new Vec3f(armPitch(x, leftX, w), angle(y, leftY, w), angle(z, leftZ, w))
                    : new Vec3f(armPitch(x, armPitch(leftX, fp.lArm[0], f), w),
                        angle(y, Mth.m_14179_(f, leftY, fp.lArm[1]), w),
                        angle(z, Mth.m_14179_(f, leftZ, fp.lArm[2]), w)))
                : type == TransformType.BEND ? bend(value, fp == null ? leftBend : Mth.m_14179_(f, leftBend, fp.lArm[3]), w, false) : value;
            // Rotation applies the grab leg pose, scaled by legWeight, and then blends the flight
            // leg pose on top by fw. Leg bend moves only toward a flight value, which is clamped
            // to zero or above.
            case "rightLeg", "leftLeg" -> {
                boolean right = part.equals("rightLeg");
                if (type == TransformType.ROTATION) {
                    Vec3f out = value;
                    if (legWeight > 0.0f) {
                        float lw = w * legWeight;
                        out = new Vec3f(angle(x, right ? rightLeg : leftLeg, lw), y, angle(z, right ? 0.05f : -0.05f, lw));
                    }
                    if (fp != null) {
                        float[] leg = right ? fp.rLeg : fp.lLeg;
                        out = new Vec3f(angle(out.getX(), leg[0], fw), angle(out.getY(), leg[1], fw), angle(out.getZ(), leg[2], fw));
                    }
                    yield out;
                }
                if (type == TransformType.BEND && fp != null) {
                    float[] leg = right ? fp.rLeg : fp.lLeg;
                    yield new Vec3f(Mth.m_14179_(fw, x, 0f), Mth.m_14179_(fw, y, Math.max(0f, leg[3])), z);
                }
                yield value;
            }
            default -> value;
        };
    }
}
