/*
 * Films the Uplift37 sequence on the client: it picks directed shots, keeps them out of terrain
 * and in sight of the hero, then hands the view back to the player's own camera. A static state
 * machine (IDLE, ACTIVE, HANDBACK) is shared by three entry points. frameStart decides each render
 * frame when to begin, when to start and finish the handback, when to leave first person, and
 * eases the player's pitch. camera() builds the rig, runs the shot director and the terrain
 * solver, and blends toward the player's view during handback; tick() yields to Combo24, finishes
 * a stalled handback and chooses the swing from what camera() last stored. The public last* fields
 * and counters are diagnostics that this class writes but never reads for a decision.
 */
package dev.brivilia.uplift37;

import dev.brivilia.client.ShoulderCamera;
import dev.brivilia.combo24.Combo24Client;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Uplift37 sequence camera: directed shots while the sequence is filmed, then a handback to
 * the player's own view.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Uplift37Camera {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Uplift37Camera() {}
    /**
     * True in both ACTIVE and HANDBACK, so a caller also sees the camera as busy while it is
     * handing back.
     */
    public static boolean active() { return state != IDLE; }
    /**
     * Also false while Combo24's camera is active, because frameStart and camera() both return
     * early then and leave the view to Combo24.
     */
    public static boolean owns() { return state != IDLE && !Combo24Client.cameraActive(); }
    /**
     * Indexed by the SHOT_* constants below, and blendedShot writes lastShot from it; SHOT_BLEND
     * and SHOT_FOV must keep this same order.
     */
    static final String[] SHOT_NAMES = {
            "windup", "uppercut", "rise", "blast", "release", "dash", "chase", "smash", "crater"};
    /**
     * Shot indices returned by desiredShot and consumed by shotCam; each value is also an index
     * into the three per-shot arrays.
     */
    static final int SHOT_WINDUP = 0, SHOT_UPPERCUT = 1, SHOT_RISE = 2, SHOT_BLAST = 3,
            SHOT_RELEASE = 4, SHOT_DASH = 5, SHOT_CHASE = 6, SHOT_SMASH = 7, SHOT_CRATER = 8;

    /** Per-shot crossfade length in ticks (how long the previous shot keeps sliding out). */
    private static final double[] SHOT_BLEND = {5.0, 3.0, 4.0, 6.0, 4.0, 4.0, 4.0, 5.0, 7.0};
    /** Per-shot FOV bias in degrees. */
    private static final double[] SHOT_FOV = {0, 2, 6, 6, 4, 9, 10, 6, 4};

    /** Smash shot offset from the hero's eye along the rig basis. */
    private static final double SMASH_BACK = 2.6, SMASH_RIGHT = 1.1, SMASH_UP = 1.3;
    /** Crater shot: azimuth off the approach axis, distance and height from the crater. */
    private static final double CRATER_AZIMUTH = 135.0, CRATER_DISTANCE = 7.0, CRATER_HEIGHT = 9.0;
    /** Combo handback waits this many ticks after recovery. */
    static final double COMBO_HANDBACK_DELAY = 11.0;
    /** Dash shot offset around the hero's feet. */
    private static final double DASH_DISTANCE = 4.8, DASH_AZIMUTH = 28.0, DASH_HEIGHT = 1.5;
    /** Crossfade length of the first shot and of the start-view rotation blend. */
    private static final double START_BLEND = 5.0;
    /** Handback length in ticks. */
    static final double HANDBACK_TICKS = 14;

    /**
     * Share of the vertical FOV that the low-to-top framing span may fill; setFov sets maxAngle =
     * fov * 0.86, so a 70 degree FOV allows about 60.2 degrees.
     */
    private static final double FRAME_SHARE = 0.86;
    /**
     * Base camera range in blocks; setFov scales it by tan(35°)/tan(fov/2) and clamps the result
     * to 10.5..16, so it stays 10.5 at 70° and becomes about 15.8 at 50°.
     */
    private static final double D_MAX = 10.5;
    /**
     * Minimum eye-to-camera distance kept while the hero's model is drawn, so the lens stays out
     * of the head.
     */
    private static final double HEAD_CLEARANCE = 0.45;
    /**
     * Eye distance that switches perspective: frameStart leaves first person once the camera moves
     * further away than this, and during handback it restores first person once the camera comes
     * back inside it.
     */
    private static final double DETACH_DISTANCE = 0.6;
    /**
     * Handback pitch band in degrees: a pitch above -12 (looking up) is eased down to -12, and a
     * pitch past 25 (looking down) is eased back to the begin pitch clamped into this band.
     */
    private static final float LEVEL_PITCH = -12.0f, LEVEL_PITCH_DOWN = 25f;
    /** Swing candidates in degrees, tried in mirrored pairs from the designed angle outward. */
    private static final double[] SWINGS = {0, 35, -35, 70, -70, 110, -110};
    /**
     * BOX is the half-size for full camera checks, and only boxes at least that large also avoid
     * liquid. HAND_BOX is the smaller handback box. The two taus are the seconds used to ease the
     * handback clip limit inward and outward.
     */
    private static final double BOX = 0.2, HAND_BOX = 0.1, HAND_IN_TAU = 0.08, HAND_OUT_TAU = 0.16;
    /**
     * LANDING is the handback weight after which a third-person target's own clip takes over;
     * NO_LIMIT marks handLimit as not clamping.
     */
    private static final double LANDING = 0.9, NO_LIMIT = Double.MAX_VALUE;
    /**
     * ORIGIN_BOX is the tiny box used for sight origins; RAY_MARGIN is pulled off each ray hit so
     * the camera stops short of the surface.
     */
    private static final double ORIGIN_BOX = 0.05, RAY_MARGIN = 0.06;
    /**
     * NEAR is the closest that pullShare will pull the camera to the sight origin; LOOKAHEAD is
     * the seconds of camera motion projected ahead in solve, capped at LOOKAHEAD_MAX blocks.
     */
    private static final double NEAR = 1.75, LOOKAHEAD = 0.15, LOOKAHEAD_MAX = 1.5;
    /**
     * Lift step counts at 0.25 blocks each: 4 steps make one block of sight-origin lift, and 8
     * steps make two blocks of crane.
     */
    private static final int SIGHT_LIFT_STEPS = 4, CRANE_STEPS = 8;

    /**
     * ACTIVE films designed shots; HANDBACK blends back to the player's view; IDLE touches nothing
     * except paying an owed perspective.
     */
    private static final int IDLE = 0, ACTIVE = 1, HANDBACK = 2;

    /** Client-local owner state. */
    private static int state = IDLE;
    /**
     * Diagnostic strings: the current shot name, the last guard fallback used, and where and when
     * a frame ended inside blocks.
     */
    public static String lastShot = "", lastGuard = "", lastBlockedShot = "";
    public static String lastSavedPerspective = "";
    public static int lastShotIndex = -1;
    /**
     * Per-frame diagnostic counters, incremented in camera() and record().
     */
    public static int frames, insideBlockFrames, targetInViewFrames, targetFrames, heroInViewFrames;
    public static boolean lastTargetInView, lastHeroInView;
    /**
     * Lifecycle counters, bumped by begin, finish, abort, restore and the Combo24 takeover path.
     */
    public static int shotChanges, begins, firstPersonBegins, handbacks, aborts, perspectiveRestores;
    public static int comboTakeovers, rebegins, owedRestores;
    public static int headClampFrames, guardFrames;
    public static int pitchLevelFrames, pullInFrames, raisedFrames, craneFrames;
    public static int swingChanges, swingResets, blockedSwingTicks;
    public static int handbackInsideFrames, handbackCuts;
    /** Handback frames where the clip limit snapped inward at once. */
    public static int handbackSnaps;
    /** Handback frames where the path inward was free, so the clip limit eased in. */
    public static int handbackEases;
    public static int handbackClipFrames, handbackGuardFrames, dashShotFrames, landingFrames;
    /**
     * Snapshot of the last rendered frame, for diagnostics only.
     */
    public static double lastDistance, lastHandback, lastFitDistance, lastFov, lastFovExtra;
    public static double lastHandbackLimit = -1.0;
    public static Vec3 lastCameraPosition = Vec3.f_82478_;
    public static float lastYaw, lastPitch;
    public static float lastLevelPitch;
    public static double[] lastBlockedPos = new double[0];
    public static double lastMaxDistance;
    public static double lastCrane, lastLift, lastSwing;
    /**
     * Handback progress in ticks; camera() advances it by dtTicks, the blend weight is
     * smooth(handT / HANDBACK_TICKS), and frameStart finishes once it reaches 14.
     */
    private static double handT;
    /** Client ticks spent in handback; a fallback finish if render frames stall. */
    private static int handGameTicks;
    /**
     * fovDeg is the last FOV reported by the fov event, which fillRig frames against; fovExtra is
     * the bias that fov() adds, fading to zero across the handback.
     */
    private static double fovDeg = 70, fovExtra;
    /**
     * Eye-to-camera distance of the last frame; -1 means no frame yet, which keeps frameStart from
     * restoring first person before a real distance exists.
     */
    private static double lastEyeDistance = -1;
    /**
     * Reused buffer for Uplift32Client.shake, read as pitch, yaw, roll.
     */
    private static final float[] SHAKE = new float[3];
    public static int liftSnapFrames;
    /**
     * A negative pull or lift means unset, so the next solve adopts the needed value at once
     * rather than easing to it; swing is the eased orbit angle in degrees.
     */
    private static double pull = -1, lift = -1, swing;
    /**
     * Chosen once per client tick by chooseSwing; solve eases swing toward it with a 0.35 s time
     * constant.
     */
    private static double swingTarget;
    /**
     * lastGood is the last ACTIVE camera found outside blocks and is the guard's fourth fallback;
     * prevDesigned is last frame's swung design point, giving solve its velocity for the
     * lookahead.
     */
    private static Vec3 lastGood, prevDesigned;

    /** The filmed session and the perspective saved at begin, restored at handback or abort. */
    private static Uplift37Client.Session filmedSession;
    /**
     * Perspective to give back; null once idle or aborted.
     */
    private static CameraType savedType;
    /**
     * Whether shoulder mode was on when the perspective was saved.
     */
    private static boolean savedShoulder;
    /**
     * detached means this class forced its custom third-person camera, and only then does restore
     * change anything. restored starts true so an idle class owes nothing. levelingDown holds the
     * downward pitch settle on until it lands.
     */
    private static boolean detached, restored = true, levelingDown;
    /**
     * ct is the sequence clock in ticks and is -1 while idle; beginCt is its value at begin, and
     * the start blends measure from it.
     */
    private static double ct = -1, beginCt;
    /**
     * Nanosecond stamps for the two frame-time measurements; zero marks the first frame, which
     * gets a default or zero dt.
     */
    private static long lastNanos, lastFrameNanos;
    /**
     * Camera position at begin; the first shot crossfades out of it.
     */
    private static Vec3 startCam = Vec3.f_82478_;
    private static float startYaw, startPitch;
    /**
     * Horizontal rig basis with right = (-fwd.z, 0, fwd.x); fwd (0,0,1) gives right (-1,0,0),
     * matching these initial values. Every shot azimuth is measured from behind fwd toward right.
     */
    private static Vec3 fwd = new Vec3(0, 0, 1), right = new Vec3(-1, 0, 0);
    /**
     * Shot director. shotIndex < 0 means no shot yet. offCam/offFov hold the outgoing shot's
     * camera and FOV relative to the current shot; the crossfade slides both to zero.
     */
    private static int shotIndex = -1;
    /**
     * Offset of the outgoing shot from the incoming one, scaled down to zero over the crossfade.
     */
    private static Vec3 offCam = Vec3.f_82478_;
    /**
     * offStart is the ct of the last shot change and offLen its crossfade length; offLen starts at
     * 1.0 so the blend divides by a nonzero value.
     */
    private static double offFov, offStart, offLen = 1.0;
    /** Radial clip limit carried across handback frames. */
    private static double handLimit = Double.MAX_VALUE;
    /**
     * Perspective still owed after Combo24 took over a detached camera; payOwed returns it once
     * Combo24 lets go, or the next begin adopts it as the perspective to save.
     */
    private static CameraType owedType;
    private static boolean owedShoulder;
    /** Held-frame values, refreshed only while the authored camera is live. */
    private static Vec3 frozenCam = Vec3.f_82478_, lastTarget;
    /**
     * Pose held while the session is no longer live, so a handback can still blend from the last
     * authored frame.
     */
    private static float frozenYaw, frozenPitch;
    private static double frozenFov;

    /**
     * Per-frame framing inputs written by fillRig and read by shotCam and frameDir.
     */
    static final class Rig {
        /**
         * low is the bottom framing point, 0.8 above the feet unless a combo frames the lower of
         * hero and target.
         */
        Vec3 feet = Vec3.f_82478_, low = Vec3.f_82478_, eye = Vec3.f_82478_;
        /**
         * hero is 1.3 above the feet and is the point kept in sight; top is the upper framing
         * point; pivot is the centre the shots orbit.
         */
        Vec3 hero = Vec3.f_82478_, target = Vec3.f_82478_, top = Vec3.f_82478_, pivot = Vec3.f_82478_;
        /**
         * sep is the horizontal hero-target distance, rise a vertical span clamped to 0..24,
         * laserAt the laser start tick or -1, and fov in radians.
         */
        double sep, rise, laserAt = -1, fov = Math.toRadians(70);
        /**
         * maxAngle and maxDistance are recomputed by setFov each frame before fillRig may widen
         * maxDistance.
         */
        double maxAngle, maxDistance = D_MAX, craterScale = 1;
        Vec3 crater = Vec3.f_82478_;
        boolean exploded;
        /**
         * Crater-shot inputs: explodedAt drives the pull-back, and growth runs 0..1 to push the
         * shot in before the explosion.
         */
        double explodedAt = -1, growth;
    }

    /**
     * The single rig, overwritten every live frame.
     */
    private static final Rig RIG = new Rig();
    /**
     * Side outputs: blendedShot writes blendedFov, and shotCam writes shotDistance for its last
     * call.
     */
    private static double blendedFov, shotDistance;

    /**
     * Aborts a running camera, restoring the perspective; an owed perspective is dropped only when
     * there is no world to apply it to.
     */
    static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        if (state != IDLE) abort(mc, true);
        if (mc.f_91073_ == null) owedType = null;
    }

    /**
     * Begins only while the player is the camera entity, three state checks on the player hold,
     * and Combo24 isn't filming.
     */
    private static boolean canBegin(Minecraft mc, LocalPlayer p) {
        return mc.m_91288_() == p && p.m_6084_()
                && !p.m_5833_() && !p.m_5803_()
                && !Combo24Client.cameraActive();
    }

    private static void begin(Minecraft mc, LocalPlayer p, Uplift37Client.Session s,
            float partial) {
        // A rebegin during an unfinished handback keeps the original saved perspective; saving
        // again would record this class's own forced third-person view as the player's.
        if (state != HANDBACK || restored || savedType == null) {
            // An owed perspective wins over the current one, since the current view is the custom
            // camera Combo24 left behind.
            if (owedType != null) {
                savedType = owedType;
                savedShoulder = owedShoulder;
                owedType = null;
            } else {
                savedType = mc.f_91066_.m_92176_();
                savedShoulder = ShoulderCamera.isShoulderActive();
            }
        }
        lastSavedPerspective = savedType.name() + (savedShoulder ? "+shoulder" : "");

        // Start pose comes from the render camera when it follows the player, otherwise from the
        // player's own eye pose at this partial tick.
        Camera camera = mc.f_91063_.m_109153_();
        if (camera.m_90592_() == p) {
            startCam = camera.m_90583_();
            startYaw = camera.m_90590_();
            startPitch = camera.m_90589_();
        } else {
            startCam = p.m_20299_(partial);
            startYaw = p.m_5675_(partial);
            startPitch = p.m_5686_(partial);
        }

        // The forward axis points from the hero toward the lock point horizontally. Under 0.3
        // blocks away, or with no target, it falls back to the player's yaw via (-sin, cos), so
        // yaw 0 gives (0,0,1).
        Vec3 feet = Uplift37Client.heroPosition(p, partial);
        Vec3 t = s.lockPoint(partial);
        double dx = t == null ? 0 : t.f_82479_ - feet.f_82479_, dz = t == null ? 0 : t.f_82481_ - feet.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        if (h < 0.3) {
            double yaw = Math.toRadians(p.m_146908_());
            dx = -Math.sin(yaw);
            dz = Math.cos(yaw);
            h = 1;
        }
        fwd = new Vec3(dx / h, 0, dz / h);
        right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);

        // Clears every carry-over so the new sequence starts with unset pull and lift, no shot yet
        // and no handback limit.
        resetSolver();
        ct = s.time(partial);
        beginCt = ct;
        lastNanos = 0;
        shotIndex = -1;
        frozenCam = startCam;
        frozenYaw = startYaw;
        frozenPitch = startPitch;
        frozenFov = 0;
        lastTarget = null;
        handT = 0;
        handGameTicks = 0;
        handLimit = NO_LIMIT;
        restored = false;
        detached = false;
        lastEyeDistance = -1;
        state = ACTIVE;
        filmedSession = s;
        ++begins;
        // When both the saved and the current perspective are first person, the camera stays at
        // the eye for now and frameStart detaches later; otherwise the custom camera is forced at
        // once.
        if (savedType.m_90612_() && mc.f_91066_.m_92176_().m_90612_()) ++firstPersonBegins;
        else {
            ensureCustomCamera(mc);
            detached = true;
        }
    }

    /**
     * Never detached means nothing to give back. A detached third-person save is restored at once
     * so camera() can blend toward the camera that will really render; a first-person save waits
     * for frameStart.
     */
    private static void startHandback(Minecraft mc) {
        state = HANDBACK;
        levelingDown = false;
        handT = 0;
        handGameTicks = 0;
        handLimit = NO_LIMIT;
        if (!detached) restored = true;
        else if (savedType != null && !savedType.m_90612_()) restore(mc);
    }

    /**
     * If the pitch settle is still running, it is snapped to its clamped target so the player
     * doesn't keep a half-eased pitch.
     */
    private static void finish(Minecraft mc) {
        if (!restored) restore(mc);
        if (levelingDown && mc.f_91074_ != null) {
            float target = Mth.m_14036_(startPitch, LEVEL_PITCH, LEVEL_PITCH_DOWN);
            mc.f_91074_.m_146926_(target);
            mc.f_91074_.f_19860_ = target;
            lastLevelPitch = target;
            levelingDown = false;
        }
        state = IDLE;
        ++handbacks;
        idle();
    }

    /**
     * restored is set even when no restore ran, so later paths won't restore a perspective that
     * Combo24 now owes.
     */
    private static void abort(Minecraft mc, boolean restorePerspective) {
        if (restorePerspective && !restored) restore(mc);
        restored = true;
        state = IDLE;
        ++aborts;
        idle();
    }

    /**
     * Returns to a clean idle state; savedType becomes null, which makes begin save afresh.
     */
    private static void idle() {
        resetSolver();
        savedType = null;
        detached = false;
        ct = -1;
        shotIndex = -1; fovExtra = 0; lastShot = ""; lastShotIndex = -1;
        lastHandback = 0; lastEyeDistance = -1; lastTarget = null; cDesigned = null;
        handLimit = NO_LIMIT; lastHandbackLimit = -1;
    }

    /**
     * Only solver smoothing is reset here, leaving shot and handback state to the callers.
     */
    private static void resetSolver() {
        pull = -1; lift = -1; swing = 0; swingTarget = 0;
        lastGood = null; prevDesigned = null; lastLift = 0; lastCrane = 0;
    }

    /**
     * Forces the third-person-back camera. Without shoulder mode, it sets first person and cycles
     * through ShoulderCamera, and falls back to third-person-back if that left first person; with
     * shoulder mode on, it just ensures third-person-back.
     */
    private static void ensureCustomCamera(Minecraft mc) {
        if (!ShoulderCamera.isShoulderActive()) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            ShoulderCamera.cyclePerspective(mc);
            if (mc.f_91066_.m_92176_().m_90612_())
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        } else if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
    }

    private static void restore(Minecraft mc) {
        // Marked restored before the early return, so an undetached run also counts as handed
        // back.
        restored = true;
        CameraType type = savedType;
        if (type == null || !detached) return;
        // To land on third-person-back with the saved shoulder state, it sets the type one cycle
        // before it and cycles once; this is skipped when the shoulder state already matches.
        if (mc.f_91074_ != null && mc.f_91073_ != null
                && type == CameraType.THIRD_PERSON_BACK
                && mc.m_91288_() == mc.f_91074_
                && ShoulderCamera.isShoulderActive() != savedShoulder) {
            mc.f_91066_.m_92157_(savedShoulder
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            ShoulderCamera.cyclePerspective(mc);
        }
        mc.f_91066_.m_92157_(type);
        ++perspectiveRestores;
    }

    /**
     * owedType is cleared before any check, so an owed perspective is applied at most once, or
     * dropped if the view is no longer the third-person-back camera.
     */
    private static void payOwed(Minecraft mc) {
        CameraType type = owedType;
        boolean shoulder = owedShoulder;
        owedType = null;
        if (type == null || mc.f_91074_ == null || mc.f_91073_ == null
                || mc.m_91288_() != mc.f_91074_
                || mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) return;
        // Already on third-person-back with the same shoulder state: nothing to change.
        if (type == CameraType.THIRD_PERSON_BACK
                && ShoulderCamera.isShoulderActive() == shoulder) return;
        if (type == CameraType.THIRD_PERSON_BACK) {
            mc.f_91066_.m_92157_(shoulder
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            ShoulderCamera.cyclePerspective(mc);
        }
        mc.f_91066_.m_92157_(type);
        ++owedRestores;
        ++perspectiveRestores;
    }

    static void tick(Minecraft mc) {
        // Paid here rather than in frameStart so it also runs while idle.
        if (owedType != null && !Combo24Client.cameraActive()) payOwed(mc);
        if (state == IDLE) return;
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            abort(mc, true);
            return;
        }
        // When Combo24 takes over a detached camera, the saved perspective becomes owed and the
        // abort skips restoring, so the two cameras don't fight over the perspective.
        if (Combo24Client.cameraActive()) {
            if (!restored && detached && savedType != null) { owedType = savedType; owedShoulder = savedShoulder; }
            ++comboTakeovers;
            abort(mc, false);
            return;
        }
        if (mc.m_91288_() != p) {
            abort(mc, true);
            return;
        }
        Uplift37Client.Session s = Uplift37Client.session(p.m_19879_());
        boolean live = s != null && s.phase != 0;
        // Same handback trigger as frameStart, so the handback starts even if render frames stall.
        if (state == ACTIVE && (!live || handbackDue(s))) startHandback(mc);
        if (state == ACTIVE) {
            if (detached) ensureCustomCamera(mc);
        } else {
            // Fallback finish after more than 34 client ticks of handback (HANDBACK_TICKS + 20),
            // in case handT stops advancing.
            if (++handGameTicks > HANDBACK_TICKS + 20) {
                finish(mc);
                return;
            }
            if (!restored && detached) ensureCustomCamera(mc);
        }
        // Swing choice needs cDesigned from camera(), so it waits until a live frame has run.
        if (live) chooseSwing(mc.f_91073_, p);
    }

    @SubscribeEvent
    public static void frameStart(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long now = Util.m_137569_();
        // Frame time in seconds, clamped to 0..0.1 so a hitch can't overshoot the easing; the
        // first frame assumes 0.016.
        float dt = lastFrameNanos == 0 ? 0.016f
                : Mth.m_14036_((now - lastFrameNanos) / 1.0e9f, 0f, 0.1f);
        lastFrameNanos = now;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            if (state != IDLE) abort(mc, true);
            return;
        }
        Uplift37Client.Session s = Uplift37Client.session(p.m_19879_());

        if (state == IDLE) {
            // Only filmed session phases start the camera.
            boolean filmed = s != null && Uplift37Client.filmed(s.phase);
            if (filmed && canBegin(mc, p)) begin(mc, p, s, e.renderTickTime);
            return;
        }

        // Combo24 owns the view while its own camera is active.
        if (Combo24Client.cameraActive()) return;

        // Rapid-instance handoff: a different filmed session during handback starts over.
        if (state == HANDBACK && s != null && s != filmedSession
                && Uplift37Client.filmed(s.phase) && canBegin(mc, p)) {
            ++rebegins;
            begin(mc, p, s, e.renderTickTime);
            return;
        }

        boolean live = s != null && s.phase != 0;
        // Without a live session, or once handbackDue holds, the handback starts.
        if (state == ACTIVE && (!live || handbackDue(s))) startHandback(mc);
        // Leave first person once the solved camera moves off the eye, or after the start blend.
        if (state == ACTIVE && !detached && (lastEyeDistance > DETACH_DISTANCE
                || ct - beginCt >= 5)) {
            ensureCustomCamera(mc);
            detached = true;
        }
        if (state != HANDBACK) return;

        // Level the player's pitch during the handback.
        if (!mc.m_91104_() && p.m_146909_() < LEVEL_PITCH) {
            float a = 1 - (float)Math.exp(-dt / 0.12f);
            float pitch = p.m_146909_() + (LEVEL_PITCH - p.m_146909_()) * a;
            p.m_146926_(pitch);
            p.f_19860_ = pitch;
            lastLevelPitch = pitch;
            ++pitchLevelFrames;
        }
        // Once a pitch past 25 triggers it, levelingDown keeps the settle running until the pitch
        // is within 0.3 degrees of the target, then snaps to it.
        if (!mc.m_91104_() && (levelingDown || p.m_146909_() > LEVEL_PITCH_DOWN)) {
            levelingDown = true;
            // Settle back to the pre-begin pitch, clamped to the level range.
            float target = Mth.m_14036_(startPitch, LEVEL_PITCH, LEVEL_PITCH_DOWN);
            float a = 1 - (float)Math.exp(-dt / 0.12f);
            float pitch = p.m_146909_() + (target - p.m_146909_()) * a;
            if (Math.abs(target - pitch) < 0.3f) {
                pitch = target;
                levelingDown = false;
            }
            p.m_146926_(pitch);
            p.f_19860_ = pitch;
            lastLevelPitch = pitch;
            ++pitchLevelFrames;
        }

        // Same weight as camera() computes, read here from the handT of the last rendered frame.
        double w = Uplift37Tuning.smooth((float)(handT / HANDBACK_TICKS));
        // First person comes back once the camera is at the eye again or the blend is nearly done.
        if (!restored && savedType != null && savedType.m_90612_()
                && (lastEyeDistance >= 0 && lastEyeDistance < DETACH_DISTANCE || w >= 0.92)) restore(mc);

        // handT only advances in camera(), so this finish follows the last rendered handback
        // frame.
        if (handT >= HANDBACK_TICKS) finish(mc);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ViewportEvent.ComputeFov e) {
        // Only the configured-FOV pass is adjusted; the bias is clamped to 20..140 degrees.
        if (!e.usedConfiguredFov()) return;
        if (state != IDLE && fovExtra != 0 && !Combo24Client.cameraActive())
            e.setFOV(Mth.m_14008_(e.getFOV() + fovExtra, 20.0, 140.0));
        // Auto-fit frames against the rendered FOV.
        fovDeg = e.getFOV();
    }

    /**
     * Main per-frame path: it computes the authored camera while live, or holds the frozen one,
     * then applies handback, head clearance, the inside-blocks bookkeeping and the final pose.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        if (state == IDLE) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null || Combo24Client.cameraActive()) return;

        float partial = (float)e.getPartialTick();
        long now = Util.m_137569_();
        // Real seconds since the last call, clamped to 0..0.1 with 0 on the first call; dtTicks
        // converts at 20 ticks per second and is zero while mc.m_91104_() holds.
        double dt = lastNanos == 0 ? 0 : Mth.m_14008_((now - lastNanos) * 1.0e-9, 0.0, 0.1);
        lastNanos = now;
        double dtTicks = mc.m_91104_() ? 0 : dt * 20;

        Uplift37Client.Session s = Uplift37Client.session(p.m_19879_());
        boolean live = s != null && s.phase != 0;
        Vec3 eye = Uplift37Client.heroEye(p, partial);

        // ACTIVE films the designed shot; HANDBACK blends from it toward the player's own view.
        LEVEL.set(mc.f_91073_, p);
        try {
            Vec3 cin;
            float yaw, pitch;
            double shotFov = 0;
            if (live) {
                // Order matters: the clock must advance before fillRig and the shot director read
                // ct, and the rig must be filled before the shot is designed.
                advanceClock(s, partial, dt, dtTicks);
                fillRig(p, s, partial, dt);
                Vec3 designed = blendedShot(s);
                shotFov = blendedFov;
                // Snapshot for the client-tick swing chooser, which has no frame inputs of its
                // own.
                cDesigned = designed; cPivot = RIG.pivot; cHero = RIG.hero;
                cTarget = RIG.target;
                cin = solve(LEVEL, designed, RIG.pivot, RIG.hero, dt);
                Vec3 dir = frameDir(cin, RIG);
                yaw = yawOf(dir);
                pitch = pitchOf(dir);

                // Over the first START_BLEND ticks the rotation eases from the begin pose, so the
                // first frame doesn't jump to the framed direction.
                double ws = Uplift37Tuning.smooth((float)((ct - beginCt) / START_BLEND));
                if (ws < 1) {
                    yaw = startYaw + Mth.m_14177_(yaw - startYaw) * (float)ws;
                    pitch = startPitch + (pitch - startPitch) * (float)ws;
                }
                // Impact FOV kicks nudge the solved shot; they don't replace it.
                if (s.impactAt >= 0) shotFov += kick(ct, s.impactAt, 6, 5);
                if (s.combo) {
                    if (s.strikeAt >= 0) shotFov += kick(ct, s.strikeAt, 6, 6);
                    if (s.groundAt >= 0) shotFov += kick(ct, s.groundAt, 7, 5);
                    if (s.explodedAt >= 0) shotFov += kick(ct, s.explodedAt, 12, 10);
                }
                // Refreshed only on live frames, so a session that ends mid-frame leaves the last
                // authored pose for the handback to start from.
                frozenCam = cin; frozenYaw = yaw; frozenPitch = pitch; frozenFov = shotFov;
            } else {
                cin = frozenCam;
                yaw = frozenYaw;
                pitch = frozenPitch;
                shotFov = frozenFov;
            }

            // Camera-only shake.
            float roll = 0;
            if (Uplift37Client.shake(partial, SHAKE)) {
                pitch += SHAKE[0];
                yaw += SHAKE[1];
                roll += SHAKE[2];
            }

            Vec3 cam = cin;
            double w = 0;
            Vec3 normal = null;
            // With no saved perspective, the handback aims for the first-person eye.
            boolean firstPersonTarget = savedType == null || savedType.m_90612_();
            if (state == HANDBACK) {
                // handT advances in real-time ticks, so the handback length doesn't depend on
                // frame rate.
                handT += dtTicks;
                // Blend toward the pose Minecraft is about to render in our place.
                w = Uplift37Tuning.smooth((float)(handT / HANDBACK_TICKS));
                float ny, np;
                if (firstPersonTarget) {
                    // The target is the vanilla first-person eye.
                    normal = eye;
                    ny = p.m_5675_(partial);
                    np = p.m_5686_(partial);
                } else {
                    // End on the camera Minecraft actually renders next.
                    normal = e.getCamera().m_90583_();
                    ny = e.getYaw();
                    np = e.getPitch();
                }
                // dt is zero while mc.m_91104_() holds, so the handback limit neither eases nor
                // snaps during that time.
                cam = handback(LEVEL, eye, cin, normal, w,
                        mc.m_91104_() ? 0 : dt, firstPersonTarget);
                yaw = yaw + Mth.m_14177_(ny - yaw) * (float)w;
                pitch = pitch + (np - pitch) * (float)w;
                // Shake roll fades with the blend weight and is gone at w = 1.
                roll *= (float)(1 - w);
                lastShot = "handback";
            }

            // Keeps pitch just inside vertical so the view direction stays defined.
            pitch = Mth.m_14036_(pitch, -89.9f, 89.9f);

            boolean heroDrawn = !mc.f_91066_.m_92176_().m_90612_();
            // Keep a drawn hero's head out of the camera.
            if (heroDrawn && (state == ACTIVE || firstPersonTarget || w < 0.9)) {
                Vec3 off = cam.m_82546_(eye);
                double d = off.m_82553_();
                if (d < HEAD_CLEARANCE) {
                    // Push direction: away from the eye along the current offset; if the camera
                    // sits on the eye, along the undisturbed cin; failing that, straight behind
                    // along -fwd.
                    Vec3 dir = d > 1.0e-4 ? off.m_82490_(1 / d)
                            : cin.m_82546_(eye).m_82556_() > 1.0e-6
                            ? cin.m_82546_(eye).m_82541_()
                            : fwd.m_82490_(-1);
                    Vec3 out = eye.m_82549_(dir.m_82490_(HEAD_CLEARANCE));
                    // ACTIVE checks the full liquid-aware box, while the handback uses the small
                    // box that ignores liquid; the push is skipped if the new point would be
                    // blocked.
                    if (state == ACTIVE ? !blockedPoint(LEVEL, out) : !LEVEL.blocked(out, HAND_BOX)) {
                        cam = out;
                        ++headClampFrames;
                    }
                }
            }
            // Record frames whose camera ends up inside blocks.
            boolean inside;
            if (state == ACTIVE) {
                inside = blockedPoint(LEVEL, cam);
                // lastGood only records ACTIVE frames, so the guard never falls back to a handback
                // pose.
                if (!inside) lastGood = cam;
            } else {
                inside = handbackInside(LEVEL, cam, normal, w, firstPersonTarget);
                if (inside) ++handbackInsideFrames;
            }
            if (inside) {
                ++insideBlockFrames;
                // Tagged with the shot and its time to one decimal, such as a shot name followed
                // by @12.3.
                lastBlockedShot = lastShot + "@" + Math.round((state == ACTIVE ? ct : handT) * 10) / 10.0;
                lastBlockedPos = new double[]{cam.f_82479_, cam.f_82480_, cam.f_82481_};
            }
            // The FOV bias fades with the handback weight: at w 0.5 half of shotFov is applied.
            fovExtra = shotFov * (1 - w);
            lastFovExtra = fovExtra;
            lastFov = fovDeg;
            lastHandback = w;

            // The pose is written to both the camera object and the event, so the two agree for
            // this frame.
            e.getCamera().m_90581_(cam);
            e.getCamera().m_90572_(yaw, pitch);
            e.setYaw(yaw);
            e.setPitch(pitch);
            e.setRoll(roll);

            // lastEyeDistance drives frameStart's detach and first-person restore decisions on the
            // next frame.
            lastEyeDistance = cam.m_82554_(eye);
            lastDistance = lastEyeDistance;
            lastCameraPosition = cam;
            lastYaw = yaw; lastPitch = pitch;
            ++frames;
            record(mc, cam, yaw, pitch, eye, live ? RIG.target : null);
        } finally {
            LEVEL.set(null, null);
        }
    }

    private static void record(Minecraft mc, Vec3 cam, float yaw, float pitch,
            Vec3 eye, Vec3 target) {
        // A zero window height falls back to a 16:9 aspect.
        int width = mc.m_91268_().m_85441_(), height = mc.m_91268_().m_85442_();
        double aspect = height > 0 ? width / (double)height : 16.0 / 9;
        lastHeroInView = inView(cam, yaw, pitch, eye, fovDeg, aspect);
        if (lastHeroInView) ++heroInViewFrames;
        lastTargetInView = target != null && inView(cam, yaw, pitch, target, fovDeg, aspect);
        if (target != null) {
            ++targetFrames;
            if (lastTargetInView) ++targetInViewFrames;
        }
    }

    static boolean inView(Vec3 cam, float yaw, float pitch, Vec3 point, double fov,
            double aspect) {
        // Builds a view basis from yaw and pitch. Points closer than 0.05 in depth count as not
        // visible, and the right vector falls back to +X when looking straight up or down, where
        // the cross with up vanishes.
        Vec3 f = Vec3.m_82498_(pitch, yaw);
        Vec3 v = point.m_82546_(cam);
        double z = v.m_82526_(f);
        if (z < 0.05) return false;
        Vec3 r = f.m_82537_(new Vec3(0, 1, 0));
        r = r.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : r.m_82541_();
        Vec3 u = r.m_82537_(f);
        // A symmetric frustum test: at 70 degrees the half-angle tangent is about 0.700, so a
        // point 10 deep must lie within 7.0 vertically and, at 16:9, within about 12.4 sideways.
        double ty = Math.tan(Math.toRadians(fov) * 0.5);
        return Math.abs(v.m_82526_(u)) <= z * ty && Math.abs(v.m_82526_(r)) <= z * ty * aspect;
    }

    private static void advanceClock(Uplift37Client.Session s, float partial,
            double dt, double dtTicks) {
        // The first call snaps ct to the session time; after that ct advances by frame time and
        // eases toward the session clock.
        double target = s.time(partial);
        if (ct < 0) {
            ct = target;
            beginCt = target;
            return;
        }

        // With ct 10, dtTicks 0.32 and target 10.5, next is 10.32 and err 0.18; at dt 0.016 about
        // 12.5% of err is added, giving about 10.342. An error over 6 ticks snaps instead.
        double next = ct + dtTicks;
        double err = target - next;
        if (Math.abs(err) > 6.0) {
            next = target;
        } else if (dt > 0) {
            // Ease toward the session clock; ct itself never runs backwards.
            next += err * (1.0 - Math.exp(-dt / 0.12));
        }
        // ct never moves backwards, even when the session clock does, so shots and kicks don't
        // replay.
        ct = Math.max(ct, next);
    }

    private static void fillRig(LocalPlayer p, Uplift37Client.Session s, float partial, double dt) {
        Rig r = RIG;
        Vec3 feet = Uplift37Client.heroPosition(p, partial);
        Entity te = s.target();
        Vec3 t = s.lockPoint(partial);
        // A missing target holds its last point, or a point ahead of the hero.
        if (t == null) {
            // With no lock point, it reuses the last one, or a point 2.5 blocks ahead along fwd
            // and 1 up.
            t = lastTarget != null ? lastTarget
                    : feet.m_82549_(fwd.m_82490_(2.5)).m_82520_(0, 1, 0);
        }
        lastTarget = t;
        // During the dash the forward axis eases toward the target.
        if (s.phase == 5) {
            double dx = t.f_82479_ - feet.f_82479_, dz = t.f_82481_ - feet.f_82481_;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h > 0.5) {
                double k = dt <= 0 ? 0 : 1 - Math.exp(-dt / 0.12);
                double nx = fwd.f_82479_ + (dx / h - fwd.f_82479_) * k;
                double nz = fwd.f_82481_ + (dz / h - fwd.f_82481_) * k;
                double nl = Math.sqrt(nx * nx + nz * nz);
                if (nl > 1.0e-4) {
                    fwd = new Vec3(nx / nl, 0, nz / nl);
                    right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
                }
            }
        }

        boolean tracked = te != null && !te.m_213877_();
        // Frame the top of the target above its lock point.
        double th = tracked ? te.m_20206_() : 1.8;
        // The top sits above the lock point by 0.45 of the target's height plus 0.25; a 1.8-block
        // target raises it by 1.06.
        Vec3 top = t.m_82520_(0, th * 0.45 + 0.25, 0);
        // A rising target lifts the framed top by its vertical speed.
        if (tracked) {
            // Vertical movement since the last tick, capped at 1.5, lifts the top by twice that,
            // so at most 3 blocks.
            double vy = te.m_20186_() - te.f_19855_;
            if (vy > 0) top = top.m_82520_(0, Math.min(vy, 1.5) * 2.0, 0);
        }
        r.feet = feet;
        r.low = feet.m_82520_(0, 0.8, 0);
        r.eye = Uplift37Client.heroEye(p, partial);
        r.hero = feet.m_82520_(0, 1.3, 0);
        r.target = t;
        r.top = top;
        // During the dash the shots orbit the hero's feet; otherwise they orbit the horizontal
        // midpoint of hero and target at foot height.
        r.pivot = s.phase == 5 ? feet
                : new Vec3((feet.f_82479_ + t.f_82479_) * 0.5, feet.f_82480_, (feet.f_82481_ + t.f_82481_) * 0.5);
        double dx = t.f_82479_ - feet.f_82479_, dz = t.f_82481_ - feet.f_82481_;
        r.sep = Math.sqrt(dx * dx + dz * dz);
        r.rise = Mth.m_14008_(t.f_82480_ - (feet.f_82480_ + 1), 0.0, 24.0);
        r.laserAt = s.laserAt;
        if (s.combo) {
            Vec3 tgtLow = tracked ? te.m_20318_(partial) : t.m_82520_(0, -0.9, 0);
            Vec3 heroLow = feet.m_82520_(0, 0.3, 0), heroTop = feet.m_82520_(0, 1.95, 0);
            // Outside windup and dash, frame the lower and the higher of hero and target.
            if (s.phase != 5 && s.phase != 1) {
                r.low = tgtLow.f_82480_ < heroLow.f_82480_ ? tgtLow : heroLow;
                r.top = top.f_82480_ > heroTop.f_82480_ ? top : heroTop;
            }
            r.crater = s.hasCrater ? new Vec3(s.craterX, s.craterY, s.craterZ) : tgtLow;
            r.exploded = s.explodedAt >= 0;
            r.explodedAt = s.explodedAt;
            float age = s.laserAge(partial);
            // Growth is 1 after the explosion, follows the laser age during phase 3, and is 0
            // otherwise.
            r.growth = r.exploded ? 1
                    : s.phase == 3 && age >= 0 ? Uplift37Tuning.comboGrowth(age) : 0;
            r.rise = Mth.m_14008_(Math.abs(r.top.f_82480_ - r.low.f_82480_), 0.0, 24.0);
            // Taller targets scale the crater shot up.
            r.craterScale = Mth.m_14008_((Uplift37Tuning.comboHoverFor(th) + 1.8) / 8.25, 1.0, 2.2);
        } else {
            r.exploded = false;
            r.explodedAt = -1;
            r.growth = 0;
        }
        // setFov resets maxDistance first, so the widening below never accumulates across frames.
        setFov(r, fovDeg);
        // Tall subjects may push the camera further out, up to 28 blocks.
        double span = top.f_82480_ - feet.f_82480_;
        // A tall span may lift the range to 0.62 of its height; a 30-block span gives 18.6, never
        // more than 28.
        r.maxDistance = Math.max(r.maxDistance, Math.min(28, 0.62 * span));
        lastMaxDistance = r.maxDistance;
    }

    static void setFov(Rig r, double degrees) {
        // The FOV is clamped to 30..120 degrees before deriving the framing angle and the range.
        r.fov = Math.toRadians(Mth.m_14008_(degrees, 30.0, 120.0));
        r.maxAngle = r.fov * FRAME_SHARE;
        r.maxDistance = Mth.m_14008_(D_MAX * Math.tan(Math.toRadians(35))
                / Math.tan(r.fov * 0.5), D_MAX, 16.0);
    }

    /** Plain releases hand back at once; combo releases wait for recovery plus a delay. */
    private static boolean handbackDue(Uplift37Client.Session s) {
        // Only phase 4 hands back. A non-combo run, or a combo that never hit the ground, hands
        // back at once; otherwise it waits for recovery plus 11 ticks, and hands back right away
        // if no recovery time is set.
        if (s.phase != 4) return false;
        if (!s.combo || s.groundAt < 0F) return true;
        return s.recoverAt < 0F || s.clock - s.recoverAt >= COMBO_HANDBACK_DELAY;
    }

    private static int desiredShot(Uplift37Client.Session s) {
        // Combo phases other than 1 and 5 have their own shot table; phases 1 and 5 share the
        // plain mapping.
        if (s.combo && s.phase != 5 && s.phase != 1) {
            return switch (s.phase) {
                // The uppercut shot holds for 3 ticks after impact, then cuts to the chase.
                case 2 -> s.impactAt >= 0 && ct - s.impactAt < 3 ? SHOT_UPPERCUT : SHOT_CHASE;
                case 3 -> SHOT_CRATER;
                case 6 -> SHOT_SMASH;
                // Two ticks after the ground hit, the smash cuts to the crater.
                case 7 -> s.groundAt >= 0 && ct - s.groundAt >= 2 ? SHOT_CRATER : SHOT_SMASH;
                default -> s.groundAt >= 0 ? SHOT_CRATER
                        : shotIndex >= 0 ? shotIndex : SHOT_UPPERCUT;
            };
        }
        return switch (s.phase) {
            case 1 -> {
                // The windup cuts to the uppercut after 4 ticks from windupAt (or from ct 0 if
                // unset), or at once after a dash.
                double tw = s.windupAt >= 0 ? ct - s.windupAt : ct;
                yield s.dashed || tw >= 4.0
                        ? SHOT_UPPERCUT : SHOT_WINDUP;
            }
            case 2 ->
                    s.impactAt >= 0 && ct - s.impactAt < 3
                    ? SHOT_UPPERCUT : SHOT_RISE;
            case 3 -> SHOT_BLAST;
            case 5 -> SHOT_DASH;
            // Unknown phases keep the current shot, or start on the uppercut.
            default -> s.laserAt >= 0 ? SHOT_RELEASE : shotIndex >= 0 ? shotIndex : SHOT_UPPERCUT;
        };
    }

    /** A shot's designed camera position at time t. */
    private static Vec3 shotCam(int index, double t, Rig r) {
        // Azimuths are measured from behind the hero (-fwd) toward right, so 0 is directly behind
        // and 90 is beside on the right.
        double dist, az, oZ = 0;
        if (index == SHOT_CHASE) {
            // Chase: a wide side angle at mid-height, pushed out until the span fits.
            double a = Math.toRadians(95);
            double hx = -fwd.f_82479_ * Math.cos(a) + right.f_82479_ * Math.sin(a);
            double hz = -fwd.f_82481_ * Math.cos(a) + right.f_82481_ * Math.sin(a);
            // The chase camera sits at the middle of the framing span, one block lower.
            double chaseY = (r.low.f_82480_ + r.top.f_82480_) * 0.5 - 1;
            // Soft floor at 6 blocks, capped at the larger of the rig's limit and 16.
            double cap = Math.max(r.maxDistance, 16.0);
            double fit = fitDistance(r.pivot, hx, hz, chaseY, r.low, r.top, r.maxAngle, cap);
            // A smooth maximum with 6: a fit of 6 gives about 6.35, a fit of 10 about 10.0, and a
            // fit of 2 about 6.0; the result never exceeds cap.
            double d = Math.min(cap, 6.0 + 0.5 * Math.log1p(Math.exp((fit - 6.0) / 0.5)));
            shotDistance = d;
            return new Vec3(r.pivot.f_82479_ + hx * d, chaseY, r.pivot.f_82481_ + hz * d);
        }
        if (index == SHOT_SMASH) {
            shotDistance = SMASH_BACK;
            // Behind, to the right of and above the hero's eye.
            return new Vec3(r.eye.f_82479_ - fwd.f_82479_ * SMASH_BACK + right.f_82479_ * SMASH_RIGHT,
                    r.eye.f_82480_ + SMASH_UP,
                    r.eye.f_82481_ - fwd.f_82481_ * SMASH_BACK + right.f_82481_ * SMASH_RIGHT);
        }
        if (index == SHOT_CRATER) {
            double a = Math.toRadians(CRATER_AZIMUTH);
            double hx = -fwd.f_82479_ * Math.cos(a) + right.f_82479_ * Math.sin(a);
            double hz = -fwd.f_82481_ * Math.cos(a) + right.f_82481_ * Math.sin(a);
            // Growth pushes in; after the explosion the shot pulls back and up. K scales the whole stage.
            double after = r.exploded && r.explodedAt >= 0
                    ? Uplift37Tuning.smooth((float)((t - r.explodedAt) / 10.0)) : 0;
            // Before the explosion at full growth, push is 0.84 and the shot sits 5.88k out and
            // 7.56k up; fully after it, push returns to 1 and the shot sits 10.5k out and 11k up.
            double push = 1 - 0.16 * r.growth * (1 - after), k = r.craterScale;
            double d = (CRATER_DISTANCE * push + 3.5 * after) * k;
            double h = (CRATER_HEIGHT * push + 2.0 * after) * k;
            shotDistance = d;
            return new Vec3(r.crater.f_82479_ + hx * d, r.crater.f_82480_ + h, r.crater.f_82481_ + hz * d);
        }
        if (index == SHOT_DASH) {
            double a = Math.toRadians(DASH_AZIMUTH);
            double hx = -fwd.f_82479_ * Math.cos(a) + right.f_82479_ * Math.sin(a);
            double hz = -fwd.f_82481_ * Math.cos(a) + right.f_82481_ * Math.sin(a);
            // Target height above the hero's head, clamped to 0..8, raises the dash camera by up
            // to 2 blocks.
            double above = Mth.m_14008_(r.target.f_82480_ - r.feet.f_82480_ - 1, 0.0, 8.0);
            shotDistance = DASH_DISTANCE;
            return new Vec3(r.feet.f_82479_ + hx * DASH_DISTANCE, r.feet.f_82480_ + DASH_HEIGHT + 0.25 * above,
                    r.feet.f_82481_ + hz * DASH_DISTANCE);
        }
        switch (index) {
            case SHOT_WINDUP ->
                    {
                        az = 70;
                        // The windup distance grows with separation, at least 4.4, and shrinks by
                        // up to 5% as smooth(t/6) rises.
                        dist = Math.max(4.4, r.sep * 0.8 + 2.6)
                                * (1 - 0.05 * Uplift37Tuning.smooth((float)(t / 6)));
                        oZ = r.feet.f_82480_ + 1.15;
                    }
            case SHOT_UPPERCUT -> { az = 90; dist = 4.6; oZ = r.feet.f_82480_ + 0.75; }
            case SHOT_RISE -> { az = 96; oZ = r.feet.f_82480_ + 0.9 + 0.1 * r.rise; dist = 5.0; }
            case SHOT_BLAST ->
                    {
                        double since = r.laserAt >= 0 ? t - r.laserAt : 0;
                        // The blast angle swings from 100 toward 114 degrees over the 60 ticks
                        // after the laser starts.
                        az = 100 + 14 * Uplift37Tuning.smooth((float)(since / 60));
                        oZ = r.feet.f_82480_ + 0.9 + 0.1 * r.rise;
                        dist = 5.2;
                    }
            // SHOT_RELEASE and any other index
            default -> { az = 114; oZ = r.feet.f_82480_ + 0.9 + 0.1 * r.rise; dist = 5.2; }
        }
        double a = Math.toRadians(az);
        double hx = -fwd.f_82479_ * Math.cos(a) + right.f_82479_ * Math.sin(a);
        double hz = -fwd.f_82481_ * Math.cos(a) + right.f_82481_ * Math.sin(a);
        double fit = fitDistance(r.pivot, hx, hz, oZ, r.low, r.top, r.maxAngle, r.maxDistance);
        // The same smooth maximum as the chase, with each shot's own distance as the floor, capped
        // at the rig's maxDistance.
        double d = Math.min(r.maxDistance, dist + 0.5 * Math.log1p(Math.exp((fit - dist) / 0.5)));
        shotDistance = d;
        return new Vec3(r.pivot.f_82479_ + hx * d, oZ, r.pivot.f_82481_ + hz * d);
    }

    /**
     * Run the shot director: pick this frame's wanted shot, and on a change crossfade from
     * where the previous blended shot was.
     */
    private static Vec3 blendedShot(Uplift37Client.Session s) {
        int want = desiredShot(s);
        // The wanted shot is evaluated at ct every frame, so a moving rig moves the shot too.
        Vec3 cur = shotCam(want, ct, RIG);
        lastFitDistance = shotDistance;
        double curFov = SHOT_FOV[want];
        if (want != shotIndex) {
            if (shotIndex < 0) {
                // The first shot crossfades out of the begin camera, and its FOV offset of -curFov
                // makes the blended bias start at zero.
                offCam = startCam.m_82546_(cur);
                offFov = -curFov;
                offStart = ct;
                offLen = START_BLEND;
            } else {
                // Freeze the OUTGOING shot's current position (it may itself be mid-slide).
                double k = 1 - Uplift37Tuning.smooth((float)((ct - offStart) / offLen));
                Vec3 old = shotCam(shotIndex, ct, RIG).m_82549_(offCam.m_82490_(k));
                double oldFov = SHOT_FOV[shotIndex] + offFov * k;
                offCam = old.m_82546_(cur);
                offFov = oldFov - curFov;
                offStart = ct;
                offLen = SHOT_BLEND[want];
            }
            shotIndex = want;
            ++shotChanges;
        }
        lastShotIndex = shotIndex;
        lastShot = SHOT_NAMES[shotIndex];
        if (shotIndex == SHOT_DASH) ++dashShotFrames;
        // k is the share of the offset still applied: 1 at the cut, 0 after offLen ticks.
        double k = 1 - Uplift37Tuning.smooth((float)((ct - offStart) / offLen));
        blendedFov = curFov + offFov * k;
        return k > 0 ? cur.m_82549_(offCam.m_82490_(k)) : cur;
    }

    // ---- framing ------------------------------------------------------------------------

    /** Angle subtended by the low-top span as seen from (x, y, z). */
    private static double frameAngle(double x, double y, double z, Vec3 low, Vec3 top) {
        // A span end at the camera counts as pi, so fitDistance treats that point as not fitting.
        double ax = low.f_82479_ - x, ay = low.f_82480_ - y, az = low.f_82481_ - z;
        double bx = top.f_82479_ - x, by = top.f_82480_ - y, bz = top.f_82481_ - z;
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1.0e-4 || lb < 1.0e-4) return Math.PI;
        return Math.acos(Mth.m_14008_((ax * bx + ay * by + az * bz) / (la * lb), -1.0, 1.0));
    }

    /**
     * Bisects for the nearest distance in [1.5, maxDistance] where the span fits in maxAngle,
     * assuming the angle shrinks with distance; 18 halvings of a 9-block interval leave about
     * 3e-5. It returns the fitting side, or hi when even that doesn't fit.
     */
    static double fitDistance(Vec3 pivot, double hx, double hz, double camY,
            Vec3 low, Vec3 top, double maxAngle, double maxDistance) {
        double lo = 1.5, hi = maxDistance;
        if (frameAngle(pivot.f_82479_ + hx * lo, camY, pivot.f_82481_ + hz * lo, low, top) <= maxAngle) return lo;
        if (frameAngle(pivot.f_82479_ + hx * hi, camY, pivot.f_82481_ + hz * hi, low, top) > maxAngle) return hi;
        for (int i = 0; i < 18; i++) {
            double mid = (lo + hi) * 0.5;
            if (frameAngle(pivot.f_82479_ + hx * mid, camY, pivot.f_82481_ + hz * mid, low, top) > maxAngle)
                lo = mid;
            else hi = mid;
        }
        return hi;
    }

    /**
     * Aims between the low and top points; as the span nears the FOV limit the aim shifts toward
     * the hero's eye and the target.
     */
    static Vec3 frameDir(Vec3 cam, Rig r) {
        double a = frameAngle(cam.f_82479_, cam.f_82480_, cam.f_82481_, r.low, r.top);
        // The ramp runs from 0.92 to 1.17 of the FOV: at 70 degrees the shift starts near 64
        // degrees of span and is complete near 82.
        double k = Uplift37Tuning.smooth((float)((a - 0.92 * r.fov) / (0.25 * r.fov)));
        if (k <= 0) return bisector(cam, r.low, r.top);
        return bisector(cam, lerp(r.low, r.eye, k), lerp(r.top, r.target, k));
    }

    /**
     * The normalized sum of the two unit directions; near-zero lengths fall back to the other
     * point, or to fwd when both coincide with the camera.
     */
    static Vec3 bisector(Vec3 cam, Vec3 low, Vec3 top) {
        Vec3 a = low.m_82546_(cam);
        Vec3 b = top.m_82546_(cam);
        double la = a.m_82553_(), lb = b.m_82553_();
        if (la < 1.0e-4) return lb < 1.0e-4 ? fwd : b.m_82490_(1 / lb);
        if (lb < 1.0e-4) return a.m_82490_(1 / la);
        Vec3 d = a.m_82490_(1 / la).m_82549_(b.m_82490_(1 / lb));
        double l = d.m_82553_();
        return l < 1.0e-4 ? b.m_82490_(1 / lb) : d.m_82490_(1 / l);
    }

    private static float yawOf(Vec3 d) {
        // Matches begin's (-sin, cos) forward: (0,0,1) gives 0 and (-1,0,0) gives 90.
        return (float)Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    private static float pitchOf(Vec3 d) {
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Positive pitch looks down; the horizontal length is floored so a vertical direction
        // gives ±89 instead of an undefined angle.
        return (float)Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_, Math.max(1.0e-4, h))), -89.0, 89.0);
    }

    private static double kick(double t, double at, double length, double amount) {
        double u = (t - at) / length;
        // Zero before the event and after length ticks; in between a quadratic fall from amount.
        return u < 0 || u >= 1 ? 0 : amount * (1 - u) * (1 - u);
    }

    /**
     * Rotates the camera around the eye toward the target view, clamping its radius against
     * terrain with a limit that eases across frames.
     */
    private static Vec3 handback(Terrain w, Vec3 eye, Vec3 cin, Vec3 normal, double wgt, double dt,
            boolean firstPersonTarget) {
        // Weight 0 keeps the authored camera and weight 1 lands on the target pose; the limit
        // resets only in the latter.
        if (wgt <= 0) return cin;
        if (wgt >= 1) {
            lastHandbackLimit = -1;
            return normal;
        }
        Vec3 a = cin.m_82546_(eye), b = normal.m_82546_(eye);
        double ra = a.m_82553_(), rb = b.m_82553_();
        Vec3 dir;
        double r;
        // A camera at the eye blends positions linearly; a target at the eye keeps the camera's
        // direction and shrinks the radius; otherwise the direction is slerped and the radius
        // interpolated.
        if (ra < 0.05) {
            Vec3 d = lerp(cin, normal, wgt).m_82546_(eye);
            r = d.m_82553_();
            dir = r < 1.0e-4 ? fwd : d.m_82490_(1 / r);
        } else if (rb < 0.05) {
            dir = a.m_82490_(1 / ra);
            r = ra * (1 - wgt) + rb * wgt;
        } else {
            dir = slerp(a.m_82490_(1 / ra), b.m_82490_(1 / rb), wgt);
            r = ra + (rb - ra) * wgt;
        }
        // At the eye there is nothing to clip, so the limit is released.
        if (r < 0.001) {
            handLimit = NO_LIMIT;
            lastHandbackLimit = -1;
            return eye.m_82549_(dir.m_82490_(r));
        }
        // Clip the radius against terrain along the blended direction.
        double clip = clipFromEye(w, eye, dir, r, HAND_BOX);
        // cur is the radius actually allowed last frame, capped by this frame's radius.
        double cur = Math.min(r, handLimit);
        if (clip < cur - 1.0e-4) {
            // With a free path and real time passing, the limit eases inward with a 0.08 s
            // constant, about 18% of the gap per 60 fps frame; otherwise it snaps, and a snap over
            // 0.3 blocks also counts as a cut.
            if (dt > 0 && radialFree(w, eye, dir, clip, cur)) {
                // The way in is free: ease the limit inward.
                handLimit = cur + (clip - cur) * (1 - Math.exp(-dt / HAND_IN_TAU));
                ++handbackEases;
            } else {
                // Otherwise snap to the clip.
                if (cur - clip > 0.3) ++handbackCuts;
                handLimit = clip;
                ++handbackSnaps;
            }
        } else if (handLimit != NO_LIMIT) {
            // With no clip, the limit eases back out with a 0.16 s constant and is released once
            // it reaches the radius.
            handLimit = dt <= 0 ? cur
                    : (cur + (clip - cur) * (1 - Math.exp(-dt / HAND_OUT_TAU)));
            if (handLimit >= r - 1.0e-3) handLimit = NO_LIMIT;
        }
        double rl = Math.min(r, handLimit);
        // Final guard: step in until the camera box is free.
        if (w.blocked(eye.m_82549_(dir.m_82490_(rl)), HAND_BOX)) {
            double s = rl;
            while (s > 0 && w.blocked(eye.m_82549_(dir.m_82490_(s)), HAND_BOX)) s -= 0.05;
            rl = Math.max(0, s);
            handLimit = rl;
            ++handbackGuardFrames;
        }
        if (rl < r - 1.0e-3) {
            ++handbackClipFrames;
            lastHandbackLimit = rl;
        } else lastHandbackLimit = -1;
        // Near the end, a third-person target's own clip distance takes over, still collision-guarded.
        if (!firstPersonTarget && wgt > LANDING) {
            double land = Uplift37Tuning.smooth((float)((wgt - LANDING) / (1 - LANDING)));
            double allowed = vanillaClip(w, eye, dir, r);
            if (allowed > rl && !w.blocked(normal, HAND_BOX))
                while (allowed > rl
                        && w.blocked(eye.m_82549_(dir.m_82490_(allowed)), HAND_BOX))
                    allowed = Math.max(rl, allowed - 0.02);
            if (allowed > rl) rl += (allowed - rl) * land;
            ++landingFrames;
        }
        return eye.m_82549_(dir.m_82490_(rl));
    }

    /**
     * Whether a handback camera counts as inside blocks. Sitting on the target view doesn't, nor
     * does a late third-person blend whose target is itself blocked.
     */
    private static boolean handbackInside(Terrain w, Vec3 cam, Vec3 normal, double wgt,
            boolean firstPersonTarget) {
        // A camera within HAND_BOX of the target, or not blocked, isn't inside; late in a
        // third-person handback, a blocked target excuses it too.
        if (normal == null || cam.m_82554_(normal) <= HAND_BOX || !w.blocked(cam, HAND_BOX))
            return false;
        return firstPersonTarget || wgt <= LANDING || !w.blocked(normal, HAND_BOX);
    }

    /** Nearest clip distance along dir from nine probes: the box corners around the eye and its centre. */
    private static double clipFromEye(Terrain w, Vec3 eye, Vec3 dir, double r,
            double half) {
        // Probes run from the eight box corners and the centre (i == 8) to r + 2*half, and each
        // hit is reduced by RAY_MARGIN and floored at 0.
        double best = r;
        Vec3 end = eye.m_82549_(dir.m_82490_(r + 2 * half));
        for (int i = 0; i < 9; ++i) {
            double ox = i == 8 ? 0 : ((i & 1) == 0 ? -half : half);
            double oy = i == 8 ? 0 : ((i & 2) == 0 ? -half : half);
            double oz = i == 8 ? 0 : ((i & 4) == 0 ? -half : half);
            double hit = w.hit(eye.m_82520_(ox, oy, oz), end.m_82520_(ox, oy, oz));
            if (hit >= 0) best = Math.min(best, Math.max(0, hit - RAY_MARGIN));
        }
        return best;
    }

    /** Conservative free-range check before trusting an eased handback move. */
    private static boolean radialFree(Terrain w, Vec3 eye, Vec3 dir, double from,
            double to) {
        // Samples at most HAND_BOX apart, with 1 to 40 steps and both ends included: a 1-block
        // range takes 10 steps and 11 samples.
        double len = to - from;
        int steps = Math.min(40, Math.max(1, (int)Math.ceil(len / HAND_BOX)));
        for (int i = 0; i <= steps; ++i)
            if (w.blocked(eye.m_82549_(dir.m_82490_(from + len * i / steps)), HAND_BOX))
                return false;
        return true;
    }

    private static double vanillaClip(Terrain w, Vec3 eye, Vec3 dir, double r) {
        // Eight corner rays at ±0.1 out to r + 0.25; each hit becomes the eye distance of the hit
        // point along dir from that corner.
        double best = r;
        Vec3 end = eye.m_82549_(dir.m_82490_(r + 0.25));
        for (int i = 0; i < 8; ++i) {
            double ox = (i & 1) == 0 ? -0.1 : 0.1;
            double oy = (i & 2) == 0 ? -0.1 : 0.1;
            double oz = (i & 4) == 0 ? -0.1 : 0.1;
            Vec3 from = eye.m_82520_(ox, oy, oz);
            double hit = w.hit(from, end.m_82520_(ox, oy, oz));
            if (hit >= 0) best = Math.min(best, from.m_82549_(dir.m_82490_(hit)).m_82554_(eye));
        }
        return best;
    }

    private static Vec3 slerp(Vec3 a, Vec3 b, double t) {
        // Near-parallel inputs use a normalized lerp, and near-opposite ones turn about the
        // vertical axis by pi*t, since the arc between them is undefined.
        double dot = Mth.m_14008_(a.m_82526_(b), -1.0, 1.0);
        if (dot > 0.9995) {
            Vec3 l = lerp(a, b, t);
            double len = l.m_82553_();
            return len < 1.0e-6 ? a : l.m_82490_(1 / len);
        }
        if (dot < -0.9995) {
            double ang = Math.PI * t;
            return new Vec3(a.f_82479_ * Math.cos(ang) - a.f_82481_ * Math.sin(ang), a.f_82480_,
                    a.f_82479_ * Math.sin(ang) + a.f_82481_ * Math.cos(ang)).m_82541_();
        }
        double th = Math.acos(dot);
        double sin = Math.sin(th);
        return a.m_82490_(Math.sin((1 - t) * th) / sin).m_82549_(b.m_82490_(Math.sin(t * th) / sin));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double w) {
        return new Vec3(a.f_82479_ + (b.f_82479_ - a.f_82479_) * w, a.f_82480_ + (b.f_82480_ - a.f_82480_) * w,
                a.f_82481_ + (b.f_82481_ - a.f_82481_) * w);
    }

    // ---- line of sight ------------------------------------------------------------------

    interface Terrain {
        /**
         * A box centred on point with the given half-size overlaps something solid.
         */
        boolean blocked(Vec3 point, double half);

        /** Distance from {@code from} to the first block hit, or -1 when the segment is clear. */
        double hit(Vec3 from, Vec3 to);
    }

    /** Live level terrain, set for the duration of one query. */
    static final class LevelTerrain implements Terrain {
        /**
         * Bound by set before each use and unbound after; every query reads these fields.
         */
        Level level;
        Entity viewer;
        boolean avoidLiquid;

        LevelTerrain set(Level level, Entity viewer) {
            this.level = level;
            this.viewer = viewer;
            // Liquid counts as blocking only with a viewer and when both of its fluid checks are
            // false.
            avoidLiquid = viewer != null && !viewer.m_204029_(FluidTags.f_13131_)
                    && !viewer.m_20077_();
            return this;
        }

        @Override
        public boolean blocked(Vec3 p, double half) {
            // Axis-aligned box of side 2*half around the point.
            AABB box = new AABB(p.f_82479_ - half, p.f_82480_ - half, p.f_82481_ - half,
                    p.f_82479_ + half, p.f_82480_ + half, p.f_82481_ + half);
            // Full-size camera boxes also avoid liquid, unless the viewer is already in it.
            return !level.m_45772_(box) || avoidLiquid && half >= BOX
                    && level.m_46855_(box);
        }

        @Override
        public double hit(Vec3 a, Vec3 b) {
            // Rays use visual block shapes and ignore fluids, and return the distance from a to
            // the hit point.
            BlockHitResult hit = level.m_45547_(new ClipContext(a, b,
                    ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
            return hit.m_6662_() == HitResult.Type.MISS ? -1 : a.m_82554_(hit.m_82450_());
        }
    }

    /**
     * One shared instance, rebound per frame and per tick, so queries must not overlap.
     */
    private static final LevelTerrain LEVEL = new LevelTerrain();

    private static boolean blockedPoint(Terrain w, Vec3 p) {
        // Full camera box check, liquid included when set avoids it.
        return w.blocked(p, BOX);
    }

    /**
     * Steps up 0.25 at a time for at most maxSteps; the result may still be blocked, and 16 steps
     * reach 4 blocks.
     */
    private static Vec3 raise(Terrain w, Vec3 p, int maxSteps) {
        Vec3 c = p;
        int i = 0;
        while (i < maxSteps && blockedPoint(w, c)) {
            c = c.m_82520_(0, 0.25, 0);
            ++i;
        }
        return c;
    }

    /** Lifts the sight origin up to one block, as long as its small box stays free. */
    private static Vec3 sightOrigin(Terrain w, Vec3 safe) {
        // Stops at the first blocked step, so the origin never jumps over a ceiling.
        Vec3 o = safe;
        for (int i = 1; i <= SIGHT_LIFT_STEPS; i++) {
            Vec3 c = safe.m_82520_(0, i * 0.25, 0);
            if (w.blocked(c, ORIGIN_BOX)) break;
            o = c;
        }
        return o;
    }

    private static boolean sightClear(Terrain w, Vec3 from, Vec3 to) {
        // A ray to the point and one to 0.2 below it must both be clear.
        return w.hit(from, to) < 0
                // Also check a point just below the target.
                && w.hit(from, to.m_82520_(0, -0.2, 0)) < 0;
    }

    /** Share of the origin-to-lens arm the camera may keep before terrain blocks it. */
    private static double pullShare(Terrain w, Vec3 origin, Vec3 sight,
            Vec3 lens, Vec3 d, double len) {
        // Returns the share of the arm from origin to lens that the camera may use; 1 keeps the
        // lens.
        boolean lensClear = !blockedPoint(w, lens);
        if (!lensClear) {
            // The lens is blocked: step in until a point is free and in sight.
            double s = 1 - 0.1 / len;
            while (s > 0) {
                Vec3 c = origin.m_82549_(d.m_82490_(s));
                if (!blockedPoint(w, c) && sightClear(w, origin, c)) return s;
                s -= 0.1 / len;
            }
            return 0;
        }
        double hit = w.hit(origin, sight);
        // Hits within NEAR are rechecked from NEAR outward, so clutter close to the origin doesn't
        // pull the camera onto the hero.
        if (hit >= 0 && hit < NEAR && len > NEAR) {
            // A hit within NEAR is rechecked from NEAR outward.
            Vec3 s = sight.m_82546_(origin);
            Vec3 from = origin.m_82549_(s.m_82490_(NEAR / s.m_82553_()));
            double far = w.blocked(from, ORIGIN_BOX) ? -1 : w.hit(from, sight);
            hit = far < 0 ? -1 : NEAR + far;
        }
        if (hit < 0) return 1;
        // Stop just short of the hit, but not closer than NEAR.
        double floor = Math.min(1, NEAR / len);
        double share = Math.max(floor, (hit - RAY_MARGIN - BOX) / len);
        while (share > floor && blockedPoint(w, origin.m_82549_(d.m_82490_(share))))
            share = Math.max(floor, share - 0.1 / len);
        // If even the floor is blocked, it keeps the full arm and leaves the guard to resolve it.
        return blockedPoint(w, origin.m_82549_(d.m_82490_(share))) ? 1 : share;
    }

    /**
     * Smallest lift, in 0.25 steps up to two blocks, that leaves the camera box free and in sight
     * of the origin; -1 if there is none.
     */
    private static double crane(Terrain w, Vec3 c, Vec3 origin) {
        // Lifts tested are 0, 0.25, ... 2.0 blocks.
        for (int k = 0; k <= CRANE_STEPS; ++k) {
            Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && sightClear(w, origin, p)) return k * 0.25;
        }
        return -1;
    }

    private static Vec3 guard(Terrain w, Vec3 cam, Vec3 origin) {
        // Strategies in order: pull toward the origin, raise up to 6 blocks, orbit the origin, the
        // last good camera, the close pulled point, the origin itself; null if all fail.
        boolean originOpen = !w.blocked(origin, ORIGIN_BOX);
        Vec3 pulled = null;
        if (originOpen) {
            // Pull toward the origin in 0.1 steps until a point is free and in sight.
            Vec3 d = origin.m_82546_(cam);
            double len = d.m_82553_();
            for (double s = 0.1; s < len; s += 0.1) {
                Vec3 c = cam.m_82549_(d.m_82490_(s / len));
                if (!blockedPoint(w, c) && sightClear(w, origin, c)) {
                    pulled = c;
                    break;
                }
            }
            // Use it if it stays at least a block from the origin.
            if (pulled != null && pulled.m_82554_(origin) >= 1.0) {
                lastGuard = "pull";
                return pulled;
            }
        }

        // Otherwise raise the camera, up to six blocks.
        for (int i = 1; i <= 24; ++i) {
            Vec3 c = cam.m_82520_(0, i * 0.25, 0);
            if (!blockedPoint(w, c)) {
                lastGuard = "raise";
                return c;
            }
        }

        // Otherwise orbit the origin for the nearest free point in sight.
        if (originOpen) {
            // 36 orbit candidates (12 azimuths 30 degrees apart at 20, 45 and 70 degrees of
            // elevation) at 2..6 blocks; the free, visible one nearest the camera wins.
            double dist = Math.max(2.0, Math.min(6.0, cam.m_82554_(origin)));
            double base = Math.atan2(cam.f_82481_ - origin.f_82481_, cam.f_82479_ - origin.f_82479_);
            Vec3 best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (double elevation : new double[]{20.0, 45.0, 70.0}) {
                double e = Math.toRadians(elevation);
                for (int k = 0; k < 12; ++k) {
                    double a = base + Math.toRadians(k * 30.0);
                    Vec3 c = origin.m_82520_(Math.cos(a) * Math.cos(e) * dist,
                            Math.sin(e) * dist, Math.sin(a) * Math.cos(e) * dist);
                    double m = c.m_82557_(cam);
                    if (m < bestDist && !blockedPoint(w, c) && sightClear(w, origin, c)) {
                        best = c;
                        bestDist = m;
                    }
                }
            }
            if (best != null) {
                lastGuard = "orbit";
                return best;
            }
        }

        // Then the last camera that was outside blocks.
        if (lastGood != null && !blockedPoint(w, lastGood)) {
            lastGuard = "last";
            return lastGood;
        }

        // Then the close pulled point.
        if (pulled != null) {
            lastGuard = "near";
            return pulled;
        }

        // Last resort: the origin itself.
        if (!blockedPoint(w, origin)) {
            lastGuard = "origin";
            return origin;
        }
        return null;
    }

    // ---- view lock ----------------------------------------------------------------------

    /** Rotates a point about the pivot's vertical axis by deg, keeping its height. */
    private static Vec3 rotateAround(Vec3 point, Vec3 pivot, double deg) {
        // Positive degrees turn from +X toward +Z about the pivot's vertical.
        if (Math.abs(deg) < 1.0e-4) return point;
        double a = Math.toRadians(deg);
        double dx = point.f_82479_ - pivot.f_82479_, dz = point.f_82481_ - pivot.f_82481_;
        return new Vec3(pivot.f_82479_ + dx * Math.cos(a) - dz * Math.sin(a), point.f_82480_,
                pivot.f_82481_ + dx * Math.sin(a) + dz * Math.cos(a));
    }

    /**
     * How clear a camera is from the origin: 1 if it or a point up to two blocks above is free and
     * in sight, otherwise the share of the ray before the hit.
     */
    private static double clearFraction(Terrain w, Vec3 c, Vec3 origin) {
        // Any of the lifts 0, 0.5, 1, 1.5 or 2 being free and visible counts as fully clear.
        double len = origin.m_82554_(c);
        if (len < 0.001) return 1;
        for (int k = 0; k <= CRANE_STEPS; k += 2) {
            Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && w.hit(origin, p) < 0) return 1;
        }
        double hit = w.hit(origin, c);
        // Otherwise the ray share before the hit, less 0.25: a hit at 4.25 on an 8-block ray gives
        // 0.5.
        return hit < 0 ? 1 : Math.max(0, hit - 0.25) / len;
    }

    /** Can the target see the lens, or a point one or two blocks above it? */
    private static boolean targetSeen(Terrain w, Vec3 lens, Vec3 target) {
        // Tests the lens and the points 1 and 2 blocks above it.
        for (int k = 0; k <= CRANE_STEPS; k += 4) {
            Vec3 p = k == 0 ? lens : lens.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && w.hit(target, p) < 0) return true;
        }
        return false;
    }

    /**
     * Last live frame's design inputs, written by camera() and read by the tick-time swing
     * chooser.
     */
    private static Vec3 cPivot, cHero, cTarget;
    private static Vec3 cDesigned;

    /**
     * Client-tick swing choice: picks the swing whose lens is clearest from the hero, preferring
     * ones the target can also see.
     */
    private static void chooseSwing(Level level, Entity viewer) {
        // Waits until camera() has stored a design, then binds the terrain just for this choice.
        if (cDesigned == null) return;
        try {
            chooseSwing(LEVEL.set(level, viewer));
        } finally {
            LEVEL.set(null, null);
        }
    }

    private static void chooseSwing(Terrain w) {
        // Origin and pivot are raised out of blocks the same way solve raises them, so both judge
        // the same geometry.
        Vec3 origin = sightOrigin(w, raise(w, cHero, 16));
        Vec3 pivot = raise(w, cPivot, 16);
        boolean targetCheck = cTarget != null && !w.blocked(cTarget, ORIGIN_BOX);
        double best = Double.NaN, heroOnly = Double.NaN, bestFraction = -1, currentFraction = -1;
        double bestBlocked = swingTarget;
        // Try each mirrored pair, the current swing's side first.
        for (int m = 0; m < SWINGS.length && Double.isNaN(best); m += m == 0 ? 1 : 2) {
            int pairs = m == 0 ? 1 : 2;
            boolean flip = pairs == 2 && SWINGS[m + 1] == swingTarget;
            for (int k = 0; k < pairs; ++k) {
                double s = SWINGS[m + (flip ? 1 - k : k)];
                Vec3 lens = raise(w, rotateAround(cDesigned, pivot, s), 12);
                double f = clearFraction(w, lens, origin);
                if (s == swingTarget) currentFraction = f;
                // A clear swing wins if the target also sees it; otherwise it's kept as a fallback.
                if (f >= 0.92) {
                    if (!targetCheck || targetSeen(w, lens, cTarget)) { best = s; break; }
                    if (Double.isNaN(heroOnly)) heroOnly = s;
                }
                if (f > bestFraction) {
                    bestFraction = f;
                    bestBlocked = s;
                }
            }
        }
        if (Double.isNaN(best)) best = heroOnly;
        if (Double.isNaN(best)) {
            // Nothing clear: keep the current swing unless another is clearly better.
            best = currentFraction >= 0 && bestFraction <= currentFraction + 0.05
                    ? swingTarget : bestBlocked;
            ++blockedSwingTicks;
        }

        if (best != swingTarget) {
            swingTarget = best;
            ++swingChanges;
            if (best == 0) ++swingResets;
        }
    }

    // ---- solver -------------------------------------------------------------------------

    private static Vec3 solve(Terrain w, Vec3 designed, Vec3 pivotPoint, Vec3 heroPoint,
            double dt) {
        // Ease the swing toward the chosen target.
        swing += (swingTarget - swing) * (dt <= 0 ? 1 : 1 - Math.exp(-dt / 0.35));
        // The swing eases with a 0.35 s constant and jumps straight to its target when dt is 0.
        lastSwing = swing;
        // Pivot and hero point are raised up to 4 blocks out of blocks; the origin then lifts up
        // to one block more while free.
        Vec3 pivot = raise(w, pivotPoint, 16);
        Vec3 origin = sightOrigin(w, raise(w, heroPoint, 16));
        Vec3 cam = rotateAround(designed, pivot, swing);

        // Lift needed to get the camera box out of blocks.
        double boxNeed = raise(w, cam, 16).f_82480_ - cam.f_82480_;

        // Extra crane height keeps the hero in sight; a lookahead along the motion may ask for more.
        double crane = crane(w, cam.m_82520_(0, boxNeed, 0), origin);
        double need = boxNeed + Math.max(0, crane);
        // The lookahead projects the camera's speed 0.15 s ahead, up to 1.5 blocks: a 0.1-block
        // step at dt 0.016 is 6.25 blocks per second, or about 0.94 blocks ahead.
        if (prevDesigned != null && dt > 0) {
            Vec3 v = cam.m_82546_(prevDesigned);
            double step = v.m_82553_();
            if (step > 1.0e-3) {
                Vec3 p = cam.m_82549_(v.m_82490_(Math.min(LOOKAHEAD_MAX, step / dt * LOOKAHEAD) / step));
                double ahead = raise(w, p, 16).f_82480_ - p.f_82480_;
                Vec3 a = cam.m_82520_(0, ahead, 0);
                if (ahead > need && !blockedPoint(w, a) && (crane < 0 || sightClear(w, origin, a)))
                    need = ahead;
            }
        }
        prevDesigned = cam;
        lastCrane = Math.max(0, crane);
        if (crane > 0) ++craneFrames;
        // Lift rises fast and settles slower, snapping where easing would end inside blocks.
        if (lift < 0 || dt <= 0) lift = need;
        else if (lift < need) {
            // The lift rises fast (0.07 s) but never below boxNeed, and snaps to need when the
            // eased height would still be blocked.
            lift = Math.max(boxNeed, lift + (need - lift) * (1 - Math.exp(-dt / 0.07)));
            if (lift < need - 1.0e-4 && blockedPoint(w, cam.m_82520_(0, lift, 0)))
                lift = need;
        } else {
            // The lift settles down slower (0.25 s); a descent into blocks snaps to need.
            double eased = lift + (need - lift) * (1 - Math.exp(-dt / 0.25));
            if (eased > need + 1.0e-4) {
                Vec3 e = cam.m_82520_(0, eased, 0);
                if (blockedPoint(w, e)) {
                    eased = need;
                    ++liftSnapFrames;
                }
                // Losing sight while descending: snap when craning, else hold a clear lift.
                else if (!sightClear(w, origin, e)) {
                    // When sight is lost while descending, a craning camera snaps to need;
                    // otherwise it holds the current lift if that point is free and visible.
                    Vec3 held = cam.m_82520_(0, lift, 0);
                    if (crane >= 0) {
                        eased = need;
                        ++liftSnapFrames;
                    } else {
                        if (!blockedPoint(w, held) && sightClear(w, origin, held))
                            eased = lift;
                    }
                }
            }
            lift = eased;
        }
        lastLift = lift;

        Vec3 lifted = cam;
        if (lift > 0.0001) {
            lifted = cam.m_82520_(0, lift, 0);
            ++raisedFrames;
        }

        // The pull acts along the arm from origin to lifted camera.
        Vec3 d = lifted.m_82546_(origin);
        double len = d.m_82553_();
        if (len > 1.0e-3) {
            // While the lift still lags need, occlusion is judged at the fully lifted point.
            Vec3 sight = lift < need - 1.0e-4 ? cam.m_82520_(0, need, 0) : lifted;
            double share = pullShare(w, origin, sight, lifted, d, len);
            // Pull in at once; let it back out slowly.
            if (pull < 0 || share < pull || dt <= 0)
                pull = share;
            else pull += (share - pull) * (1 - Math.exp(-dt / 0.25));
            if (pull < 0.9999) {
                ++pullInFrames;
                cam = origin.m_82549_(d.m_82490_(pull));
            } else cam = lifted;
        } else cam = lifted;

        // Still blocked: fall back to the guard.
        if (blockedPoint(w, cam)) {
            Vec3 g = guard(w, cam, origin);
            if (g != null) {
                cam = g;
                ++guardFrames;
            }
        }
        return cam;
    }

}
