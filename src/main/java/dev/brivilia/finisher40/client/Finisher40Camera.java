/*
 * Drives a scripted client camera while a finisher session runs. A render tick starts the camera
 * once a session reaches phases 1 to 4. It moves through the states IDLE, ACTIVE and HANDBACK, and
 * the handback begins when the session ends or a release hold has passed. On each camera-angle
 * event the code advances a session clock and samples hero and victim points. It then picks a
 * designed shot, crossfades it from the previous one, and resolves the lens against terrain by
 * swinging, lifting, pulling in and guarding. The game tick keeps the perspective applied and
 * chooses the swing target that solve() then eases toward.
 */
package dev.brivilia.finisher40.client;

import dev.brivilia.client.ShoulderCamera;
import dev.brivilia.finisher40.Finisher40;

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

/** Client cinematic camera for finisher sessions: one designed shot per
phase, solved against local terrain, then handed back to the player's
own perspective. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Finisher40Camera {
    /**
     * IDLE does no camera work and ACTIVE films shots. HANDBACK blends toward the player's view
     * until finish() returns to IDLE, either after HANDBACK_TICKS of blend time or after the stall
     * cutoff in tick().
     */
    private static final int IDLE = 0, ACTIVE = 1, HANDBACK = 2;
    private static int state = IDLE;
    /**
     * Perspective captured by begin(). restore() applies it again and idle() sets it to null, so
     * null means there is nothing to put back.
     */
    private static CameraType savedType;
    /**
     * Shoulder-camera state at begin. restore() cycles the shoulder camera only when the current
     * state differs from this value.
     */
    private static boolean savedShoulder;
    /** Tracks whether this chain actually moved off the saved mode. */
    private static boolean detached;
    /**
     * Starts true, so an abort before any begin restores nothing. begin() clears it and restore()
     * sets it again, so one chain restores at most once through the guarded callers.
     */
    private static boolean restored = true;

    /**
     * Ticks of the opening yaw, pitch and offset blend. It is also the point after which a
     * first-person start is detached, even if the lens is still close to the eye.
     */
    private static final double START_BLEND = 6;
    /**
     * RELEASE_HOLD is the number of ticks after release in phase 5 before handback is due.
     * HANDBACK_TICKS is the blend length, and the game-tick stall cutoff adds 20 more ticks to it.
     */
    static final double RELEASE_HOLD = 12, HANDBACK_TICKS = 14;
    /**
     * Share of the field of view that a framed span may fill. At a 70 degree FOV, maxAngle becomes
     * about 58.8 degrees.
     */
    private static final double FRAME_SHARE = 0.84;
    /**
     * Base distance limit. fillRig scales it by tan(35°)/tan(fov/2) and clamps the result to
     * 9..14, so at a 70 degree FOV the limit stays 9.
     */
    private static final double D_MAX = 9;
    /**
     * HEAD_CLEARANCE is the least distance from the eye while the hero model is drawn.
     * DETACH_DISTANCE is how far the lens must move from the eye to detach a first-person start,
     * and how near it must return to restore first person during handback.
     */
    private static final double HEAD_CLEARANCE = 0.45, DETACH_DISTANCE = 0.6;
    private static final float LEVEL_PITCH = -12f;
    /**
     * Yaw offsets tried by chooseSwing in growing size: 0 alone, then each pair of opposite signs.
     * A larger swing is tried only when no smaller one gives a clear view.
     */
    private static final double[] SWINGS = {0, 35, -35, 70, -70, 110, -110};
    /**
     * Half sizes of the lens test box: BOX for normal shots, CLOSE_BOX for close shots and the
     * inside-block count, and HAND_BOX for the handback. LevelTerrain checks liquid only from
     * CLOSE_BOX upward, so HAND_BOX tests ignore liquid.
     */
    private static final double BOX = 0.20, CLOSE_BOX = 0.12, HAND_BOX = 0.10;
    /**
     * Time constants are in seconds for handLimit closing in and easing out. LANDING is the
     * handback weight above which a third-person target settles onto vanilla's clip distance.
     */
    private static final double HAND_IN_TAU = 0.08, HAND_OUT_TAU = 0.16, LANDING = 0.9;
    private static final double NO_LIMIT = Double.MAX_VALUE;
    /**
     * ORIGIN_BOX is the small box for origin and target tests. RAY_MARGIN is subtracted from ray
     * hits. NEAR is the stretch next to the sight origin where hits are ignored and which sets the
     * least pull share.
     */
    private static final double ORIGIN_BOX = 0.05, RAY_MARGIN = 0.06, NEAR = 1.4;
    /**
     * The lens velocity is projected LOOKAHEAD seconds ahead, up to LOOKAHEAD_MAX blocks, when
     * checking for terrain the lens is about to enter.
     */
    private static final double LOOKAHEAD = 0.15, LOOKAHEAD_MAX = 1.5;
    /**
     * Counts of quarter-block lifts: up to one block for the sight origin and up to two blocks for
     * the crane.
     */
    private static final int SIGHT_LIFT_STEPS = 4, CRANE_STEPS = 8;

    /**
     * Indexes match the SHOT_* constants and the SHOT_BLEND and SHOT_FOV arrays. The switch in
     * shot() uses the same numbers in the same order.
     */
    static final String[] SHOT_NAMES = {"dash", "lift", "faces", "burst", "drop", "grab", "eyes", "profile", "pullout"};
    static final int SHOT_DASH = 0;
    static final int SHOT_LIFT = 1;
    static final int SHOT_FACES = 2;
    static final int SHOT_BURST = 3;
    static final int SHOT_DROP = 4;
    static final int SHOT_GRAB = 5;
    static final int SHOT_EYES = 6;
    static final int SHOT_PROFILE = 7;
    static final int SHOT_PULLOUT = 8;
    // Designed-orbit crossfade length (ticks) into each shot.
    private static final double[] SHOT_BLEND = {4, 6, 7, 3, 7, 6, 7, 6, 8};

    // FOV offset per shot, degrees: close shots tighten, the dash
    // pushes out. The burst's kill kick is added on top.
    private static final double[] SHOT_FOV = {9, 2, -8, -10, 2, -2, -14, -4, 4};

    /**
     * frames counts every computed camera frame. insideBlockFrames counts frames whose final lens
     * overlaps terrain, and handbackInsideFrames counts the subset that falls in the handback.
     */
    public static int frames, insideBlockFrames, handbackInsideFrames;
    /**
     * lastDistance mirrors lastEyeDistance. lastBurnPush is the distance factor of the most recent
     * faces or burst frame.
     */
    public static double lastDistance, lastBurnPush = 1;
    /** In-view frame counts for the hero and the target. */
    public static int heroInViewFrames, targetInViewFrames, targetFrames;
    /** Current shot and shot transition activity. */
    public static String lastShot = "", shotsSeen = "";
    public static int lastShotIndex = -1, shotChanges;
    /** Activations, completed handbacks, aborted exits and restores. */
    public static int begins, firstPersonBegins, handbacks, aborts, perspectiveRestores;
    /** Perspective saved when the camera began. */
    public static String lastSavedPerspective = "";
    /** Handback weight of the last frame. */
    public static double lastHandback;
    /**
     * lastFov is the FOV that finisherFov last left on its event. lastFovExtra is the offset
     * applied in that frame.
     */
    public static double lastFov, lastFovExtra;

    /**
     * Counts of solve() frames that used the guard, pulled in toward the sight origin, or lifted
     * the lens.
     */
    public static int guardFrames, pullInFrames, raisedFrames;
    public static int swingChanges;
    /**
     * Eased swing in degrees from the last solve, trailing swingTarget.
     */
    public static double lastSwing;
    /** Peak lens and turn speeds per game tick. */
    public static double maxLensSpeed, maxTurnSpeed;
    /**
     * Final lens pose of the last frame, after head clearance and handback.
     */
    public static Vec3 lastCameraPosition = Vec3.f_82478_;
    public static float lastYaw, lastPitch;
    /**
     * Frames in which outsideTarget moved the designed lens.
     */
    public static int targetPushFrames;

    /**
     * Previous lens and view direction for the speed statistics. Both are null until the first
     * frame after begin.
     */
    private static Vec3 prevLens;
    private static Vec3 prevDir;
    /**
     * View at begin. The opening blend and the first shot's crossfade offsets start from it.
     */
    private static Vec3 startCam = Vec3.f_82478_;
    private static float startYaw;
    private static float startPitch;
    /**
     * Horizontal unit frame for the shots, with right equal to fwd turned to (-z, x). For example,
     * fwd (0,0,1) gives right (-1,0,0), as the initial values show.
     */
    private static Vec3 fwd = new Vec3(0.0, 0.0, 1.0);
    private static Vec3 right = new Vec3(-1.0, 0.0, 0.0);
    /**
     * -1 means no shot has been chosen since begin, which makes blendedShot blend in from the
     * start view.
     */
    private static int shotIndex = -1;
    /**
     * Crossfade offsets added to the current shot. They are scaled by a weight that drops from 1
     * to 0 over offLen ticks measured from offStart.
     */
    private static Vec3 offCam = Vec3.f_82478_;
    private static Vec3 offLook = Vec3.f_82478_;
    private static double offFov;
    private static double offStart;
    private static double offLen = 1.0;
    /**
     * handT is handback time in ticks of real time and stops while dtTicks is 0. handGameTicks
     * counts game ticks for the stall cutoff. handLimit caps the handback radius and is NO_LIMIT
     * when no cap applies.
     */
    private static double handT;
    private static int handGameTicks;
    private static double handLimit = NO_LIMIT;
    /**
     * Last live pose. When the session stops being live, the camera holds this pose and the
     * handback starts from it.
     */
    private static Vec3 frozenCam = Vec3.f_82478_;
    private static float frozenYaw;
    private static float frozenPitch;
    private static double frozenFov;
    /**
     * FOV in degrees as finisherFov last left it, read by fillRig for framing and by record for
     * visibility.
     */
    private static double fovDeg = 70.0;
    /**
     * Degrees added to the FOV by finisherFov, equal to the shot offset times (1 - handback
     * weight).
     */
    private static double fovExtra;
    /**
     * Distance from lens to eye in the last frame. -1 means not yet measured in this chain.
     */
    private static double lastEyeDistance = -1.0;
    /**
     * Session time of the kill hit that starts the burst FOV kick, or -1 when none has started.
     */
    private static double kickAt = -1.0;
    /**
     * Eased pull share and lift height of the solver. -1 makes the next solve take the new value
     * at once instead of easing.
     */
    private static double pull = -1.0;
    private static double lift = -1.0;
    /**
     * Swing applied now, eased each frame toward swingTarget, which chooseSwing sets once per game
     * tick.
     */
    private static double swing;
    private static double swingTarget;
    /**
     * Last final lens that was free at cBox, used by guard as a late fallback.
     */
    private static Vec3 lastGood;
    /**
     * Swung designed lens of the previous frame, used to estimate lens motion for the lookahead.
     */
    private static Vec3 prevDesigned;
    /**
     * Inputs cached by the last live frame for chooseSwing on the game tick. A null cDesigned
     * stops the swing choice.
     */
    private static Vec3 cDesigned;
    private static Vec3 cPivot;
    private static Vec3 cHero;
    private static Vec3 cTarget;
    /**
     * Half size used by blockedPoint and sightClear, set per frame from closeShot.
     */
    private static double cBox = BOX;

    private Finisher40Camera() {}

    /** Hero and victim points sampled for the current frame. */
    static final class Rig {
        Vec3 feet = Vec3.f_82478_;
        Vec3 eye = Vec3.f_82478_;
        Vec3 hips = Vec3.f_82478_;
        Vec3 chest = Vec3.f_82478_;
        Vec3 victimFeet = Vec3.f_82478_;
        Vec3 victimEye = Vec3.f_82478_;
        Vec3 victimTop = Vec3.f_82478_;
        Vec3 victimMid = Vec3.f_82478_;
        double victimHeight = 1.9;
        double fov = Math.toRadians(70.0);
        /**
         * Widest angle in radians that the framed span may fill, and the cap on fitted distances.
         */
        double maxAngle;
        double maxDistance = D_MAX;
        /**
         * Size measure from 0 to 5, set only when collar mode has a target, otherwise 0. box is
         * the target box shifted to the sampled victim feet, or null.
         */
        double big;
        AABB box;
    }

    /** Terrain queries used by the solver. */
    interface Terrain {
        /** True if a cube of half size {@code half} around {@code p} collides. */
        boolean blocked(Vec3 p, double half);

        /** Distance from {@code a} to the first block hit toward {@code b}, or -1 on a miss. */
        double hit(Vec3 a, Vec3 b);
    }

    /** Large or boxed targets use the collar azimuth instead of the normal one. */
    private static double side(Rig r, double normal, double collar) {
        return !(r.big > 0.0) && r.box == null ? normal : collar;
    }

    /** Distance multiplier for big targets. */
    private static double far(Rig r) {
        // For example, big 5 scales shot distances by 2.2.
        return 1.0 + 0.24 * r.big;
    }

    /** Extra camera height for big targets. */
    private static double up(Rig r) {
        // For example, big 5 raises the lens 1.4 blocks, and most shots scale this further.
        return 0.28 * r.big;
    }

    /**
     * Single shared rig, refilled by fillRig each live frame and read by shot().
     */
    private static final Rig RIG = new Rig();

    public static boolean active() { return state != IDLE; }
    /**
     * Like active(), but false while the combo camera holds the view.
     */
    static boolean owns() { return state != IDLE && !Finisher40ClientLinks.comboCamera(); }

    static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        // Leaves any running chain and puts the saved perspective back.
        if (state != IDLE) abort(mc, true);
    }
    /** The cinematic covers phases 1 to 4 only. */
    private static boolean filmed(Finisher40Client.Session s) {
        return s != null && s.phase >= 1 && s.phase <= 4;
    }

    /**
     * Besides the checks on the player, a chain starts only when the player is the camera entity
     * and neither the combo camera nor the uplift camera is in use.
     */
    private static boolean canBegin(Minecraft mc, LocalPlayer p) {
        return mc.m_91288_() == p && p.m_6084_() && !p.m_5833_()
                && !p.m_5803_() && !Finisher40ClientLinks.comboCamera()
                && !Finisher40ClientLinks.upliftCamera();
    }

    /** Saves the perspective and the start view and resets the camera state. */
    private static void begin(Minecraft mc, LocalPlayer p,
                              Finisher40Client.Session s, float partial) {
        savedType = mc.f_91066_.m_92176_();
        savedShoulder = ShoulderCamera.isShoulderActive();
        lastSavedPerspective = savedType.name()
                + (savedShoulder ? "+shoulder" : "");
        // When the native camera's entity is the player, its current pose is the start view.
        // Otherwise the start view comes from the player at this partial tick.
        Camera native_ = mc.f_91063_.m_109153_();
        if (native_.m_90592_() == p) {
            startCam = native_.m_90583_();
            startYaw = native_.m_90590_();
            startPitch = native_.m_90589_();
        } else {
            startCam = p.m_20299_(partial);
            startYaw = p.m_5675_(partial);
            startPitch = p.m_5686_(partial);
        }
        // The shot frame is set before any shot is designed, so the first blend already faces the
        // target or the grab heading.
        setFrame(s, p, partial);
        resetSolver();
        // Seeding ct here keeps advanceClock from seeding again. lastNanos 0 makes the first
        // camera frame's dt zero.
        ct = s.time(partial); beginCt = ct; lastNanos = 0L;
        // The frozen pose starts at the start view, so a session that ends before any live frame
        // hands back from where the player looked.
        shotIndex = -1; frozenCam = startCam;
        frozenYaw = startYaw; frozenPitch = startPitch; frozenFov = 0;
        handT = 0; handGameTicks = 0; handLimit = NO_LIMIT;
        // restored is cleared only now, so from here on any exit through abort or finish puts the
        // perspective back.
        restored = false; detached = false; lastEyeDistance = -1;
        kickAt = -1;
        prevLens = null; prevDir = null;
        shotsSeen = "";
        state = ACTIVE;
        begins++;
        // First person keeps its mode; the render frame detaches it later.
        if (savedType.m_90612_()
                && mc.f_91066_.m_92176_().m_90612_())
            firstPersonBegins++; else {
            // Other starts switch to third person at once and mark the chain detached, so
            // restore() knows a mode was changed.
            ensureCustomCamera(mc); detached = true;
        }
    }

    private static void setFrame(Finisher40Client.Session s, LocalPlayer p, float partial) {
        double x, z;
        // After the grab, the frame faces frameYaw. Before it, the frame points from the hero
        // toward the target, or along the player's yaw when there is no target.
        if (s.grabAt >= 0) { x = Finisher40.fx(s.frameYaw); z = Finisher40.fz(s.frameYaw); }
        else {
            Entity t = s.target();
            Vec3 feet = Finisher40Client.heroEye(p, partial);
            x = t == null ? -Math.sin(Math.toRadians(p.m_146908_())) : t.m_20185_() - feet.f_82479_;
            z = t == null ? Math.cos(Math.toRadians(p.m_146908_())) : t.m_20189_() - feet.f_82481_;
        }
        double h = Math.sqrt(x * x + z * z);
        // A horizontal length under 0.001 falls back to the yaw, so the division below stays
        // finite. For example, a target 3 east and 4 south gives h 5 and fwd (0.6, 0, 0.8).
        if (h < 1e-3) { x = -Math.sin(Math.toRadians(p.m_146908_())); z = Math.cos(Math.toRadians(p.m_146908_())); h = 1.0; }
        fwd = new Vec3(x / h, 0.0, z / h);
        right = new Vec3(-fwd.f_82481_, 0.0, fwd.f_82479_);
    }

    /**
     * Resets the handback clocks and cap. A first-person save that was detached is restored later
     * by the render tick, once the lens nears the eye or the weight reaches 0.92.
     */
    private static void startHandback(Minecraft mc) {
        state = HANDBACK; handT = 0; handGameTicks = 0; handLimit = NO_LIMIT;
        if (!detached) restored = true; // nothing was toggled
        else if (savedType != null && !savedType.m_90612_())
            restore(mc); // 3rd person hands back immediately
    }

    private static void finish(Minecraft mc) {
        // Restores only if nothing restored earlier in this chain, then counts a completed
        // handback.
        if (!restored) restore(mc);
        state = IDLE; handbacks++; idle();
    }

    /** Exits without a handback, restoring the perspective if asked. */
    private static void abort(Minecraft mc, boolean restorePerspective) {
        // Without restorePerspective the flag is still set, so no later call puts the perspective
        // back.
        if (restorePerspective && !restored) restore(mc);
        restored = true; state = IDLE; aborts++; idle();
    }

    private static void idle() {
        // ct -1 makes advanceClock seed again. fovExtra 0 stops finisherFov from changing the FOV,
        // and a null cDesigned stops chooseSwing.
        resetSolver(); savedType = null; detached = false; ct = -1; shotIndex = -1;
        fovExtra = 0; lastShot = ""; lastShotIndex = -1;
        lastHandback = 0; lastEyeDistance = -1; cDesigned = null;
        handLimit = NO_LIMIT;
    }

    private static void resetSolver() {
        // Negative pull and lift make the next solve take the new values at once.
        pull = -1; lift = -1; swing = 0; swingTarget = 0;
        lastGood = null; prevDesigned = null;
    }
    /** Puts the view into third person back, through the shoulder camera
    when it is not active yet. */
    private static void ensureCustomCamera(Minecraft mc) {
        if (!ShoulderCamera.isShoulderActive()) {
            // The cycle runs from first person. If first person is still set afterward, third
            // person back is set directly.
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            ShoulderCamera.cyclePerspective(mc);
            if (mc.f_91066_.m_92176_().m_90612_())
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        } else if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK)
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
    }

    private static void restore(Minecraft mc) {
        // The flag is set before the early return, so a chain that never detached also counts as
        // restored.
        restored = true;
        CameraType type = savedType;
        if (type == null || !detached) return;
        // A shoulder state that differs from the save is corrected only when the saved mode is
        // third person back and the local player is the camera entity. The saved type is then
        // applied by every call that gets past the early return.
        if (mc.f_91074_ != null && mc.f_91073_ != null
                && type == CameraType.THIRD_PERSON_BACK
                && mc.m_91288_() == mc.f_91074_
                && ShoulderCamera.isShoulderActive() != savedShoulder) {
            mc.f_91066_.m_92157_(savedShoulder
                    ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            ShoulderCamera.cyclePerspective(mc);
        }
        mc.f_91066_.m_92157_(type);
        perspectiveRestores++;
    }

    static void tick(Minecraft mc) {
        if (state == IDLE) return;
        LocalPlayer p = mc.f_91074_;
        // A lost player or level, or a changed camera entity, ends the chain and restores the
        // perspective.
        if (p == null || mc.f_91073_ == null) { abort(mc, true); return; }
        if (Finisher40ClientLinks.comboCamera()) {
            // another camera owns the view: give up without restoring
            abort(mc, false); return;
        }
        if (mc.m_91288_() != p) { abort(mc, true); return; }
        Finisher40Client.Session s = Finisher40Client.session(p.m_19879_());
        // The handback is checked on the game tick as well as the render tick.
        if (state == ACTIVE && handbackDue(s)) startHandback(mc);
        if (state == ACTIVE) {
            // Non-first-person starts commit immediately in begin().
            if (detached) ensureCustomCamera(mc);
        } else {
            // Game ticks in handback are counted apart from handT. Past 34 of them (14 + 20), the
            // chain finishes even if the blend has not completed.
            if (++handGameTicks > (int) HANDBACK_TICKS + 20) {
                finish(mc); return; // cleanup stalled; never hold perspectives
            }
            // Until the perspective is put back, the detached mode is kept in force.
            if (!restored && detached) ensureCustomCamera(mc);
        }
        // The collision swing is chosen once per game tick.
        if (s != null && s.phase != 0) chooseSwing(mc.f_91073_, p);
    }

    /** Hands back when the session ends, or a release hold after release. */
    private static boolean handbackDue(Finisher40Client.Session s) {
        // A missing session or phase 0 is due at once. For example, a release at 40 and ct 52 is
        // due, since the gap of 12 meets RELEASE_HOLD.
        if (s == null || s.phase == 0) return true;
        return s.phase == 5 && s.releaseAt >= 0 && ct - s.releaseAt >= RELEASE_HOLD;
    }

    /**
     * Two clocks: lastNanos times the camera-angle event and lastFrameNanos times the render tick,
     * so neither resets the other.
     */
    private static long lastNanos;
    private static long lastFrameNanos;

    @SubscribeEvent
    public static void finisherCameraFrame(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        long nanos = Util.m_137569_();
        // Seconds since the last render tick, clamped to 0.1. The first frame uses 0.016.
        float dt = lastFrameNanos == 0L ? 0.016f
                : Mth.m_14036_((nanos - lastFrameNanos) / 1.0e9f, 0f, 0.1f);
        lastFrameNanos = nanos;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) {
            if (state != IDLE) abort(mc, true);
            return;
        }
        Finisher40Client.Session s = Finisher40Client.session(p.m_19879_());
        // In IDLE this event only starts chains.
        if (state == IDLE) {
            if (filmed(s) && canBegin(mc, p))
                begin(mc, p, s, e.renderTickTime);
            return;
        }
        // While the combo camera holds the view, no handback or detach step runs.
        if (Finisher40ClientLinks.comboCamera()) return;
        if (state == ACTIVE && handbackDue(s)) startHandback(mc);
        // A first-person start detaches once the lens of the previous frame is more than 0.6 from
        // the eye, or once START_BLEND ticks have passed.
        if (state == ACTIVE && !detached
                && (lastEyeDistance > DETACH_DISTANCE
                || ct - beginCt >= START_BLEND)) {
            ensureCustomCamera(mc); detached = true;
        }
        if (state != HANDBACK) return;
        // During handback, ease a look steeper upward than LEVEL_PITCH back to it.
        if (!mc.m_91104_()
                && p.m_146909_() < LEVEL_PITCH) {
            // Exponential ease with a 0.12 s time constant. At dt 0.016 s, k is about 0.125 of the
            // remaining gap per frame.
            float k = 1f - (float) Math.exp(-dt / 0.12f);
            float np = p.m_146909_() + (LEVEL_PITCH - p.m_146909_()) * k;
            p.m_146926_(np); p.f_19860_ = np;
        }
        // Same weight as in finisherCamera. A first-person save is restored when the measured lens
        // is within DETACH_DISTANCE of the eye or the weight reaches 0.92.
        double w = Finisher40.smooth(handT / HANDBACK_TICKS);
        if (!restored && savedType != null && savedType.m_90612_()
                && ((lastEyeDistance >= 0 && lastEyeDistance < DETACH_DISTANCE)
                || w >= 0.92)) restore(mc);
        // handT is advanced in finisherCamera, so the chain ends here after 14 ticks of rendered
        // time.
        if (handT >= HANDBACK_TICKS) finish(mc);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherFov(final ViewportEvent.ComputeFov e) {
        // The offset is clamped to 20..140 degrees. For example, a base of 70 with the eyes offset
        // of -14 gives 56.
        if (!e.usedConfiguredFov()) return; // spyglass and other overrides win
        if (state != IDLE && fovExtra != 0 && !Finisher40ClientLinks.comboCamera())
            e.setFOV(Mth.m_14008_(e.getFOV() + fovExtra, 20, 140));
        // Recorded in every state, so fillRig and record read the FOV as finally set.
        fovDeg = e.getFOV();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherCamera(final ViewportEvent.ComputeCameraAngles e) {
        if (state == IDLE) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) return;
        if (Finisher40ClientLinks.comboCamera()) return;
        float partial = (float) e.getPartialTick();
        long now = Util.m_137569_();
        // Seconds since the last camera event, clamped to 0.1 and 0 on the first frame. dtTicks
        // converts at 20 ticks per second, so 0.05 s is one tick, and it is 0 under the same mc
        // check that skips pitch easing.
        double dt = lastNanos == 0L ? 0 : Mth.m_14008_((now - lastNanos) * 1.0e-9, 0.0, 0.1);
        lastNanos = now;
        double dtTicks = mc.m_91104_() ? 0 : dt * 20.0;
        Finisher40Client.Session s = Finisher40Client.session(p.m_19879_());
        boolean live = s != null && s.phase != 0;
        Vec3 eye = Finisher40Client.heroEye(p, partial);
        // The shared terrain is bound for this frame and unbound in finally, so it holds no level
        // between frames.
        LEVEL.set(mc.f_91073_, p);
        try {
        Vec3 cin; float yaw, pitch; double shotFov;
        if (live) {
            advanceClock(s, partial, dt, dtTicks);
            fillRig(p, s, partial, dt);
            Vec3[] designed = blendedShot(s);
            // Keep the designed lens out of the target's enlarged box.
            designed[0] = outsideTarget(designed[0], RIG);
            shotFov = blendedFov;
            // Cached for chooseSwing, which runs on the game tick with the same pivot and hero
            // point as solve.
            cDesigned = designed[0]; cPivot = RIG.chest; cHero = RIG.chest;
            cTarget = RIG.victimEye;
            // Close shots (faces, burst, eyes) test with the smaller box, so they can sit nearer
            // to walls.
            cBox = closeShot(shotIndex) ? CLOSE_BOX : BOX;
            cin = solve(LEVEL, designed[0], RIG.chest, RIG.chest, dt);
            Vec3 dir = designed[1].m_82546_(cin);
            // A look point on the lens would give no direction, so the view falls back to facing
            // fwd.
            if (dir.m_82556_() < 1e-6) dir = fwd;
            yaw = yawOf(dir); pitch = pitchOf(dir);
            // Opening blend: yaw and pitch ease from the start view
            // into the shot over START_BLEND ticks.
            double ws = Finisher40.smooth((ct - beginCt) / START_BLEND);
            if (ws < 1) {
                yaw = startYaw + Mth.m_14177_(yaw - startYaw) * (float) ws;
                pitch = startPitch + (pitch - startPitch) * (float) ws;
            }
            // Kill kick of up to 7 degrees that fades over 7 ticks, added to the blended shot FOV.
            if (kickAt >= 0) shotFov += kick(ct, kickAt, 7, 7);
            frozenCam = cin; frozenYaw = yaw; frozenPitch = pitch;
            frozenFov = shotFov;
        } else {
            // Once the session stops being live, the last live pose is held and only the handback
            // moves the view.
            cin = frozenCam; yaw = frozenYaw; pitch = frozenPitch;
            shotFov = frozenFov;
        }
        Vec3 cam = cin;

        double w = 0;
        Vec3 normal = null;
        // A null save is treated as first person, so the handback lands on the eye.
        boolean firstPersonTarget = savedType == null || savedType.m_90612_();
        if (state == HANDBACK) {
            handT += dtTicks;
            w = Finisher40.smooth(handT / HANDBACK_TICKS);
            float ny, np;
            // First-person targets hand back to the hero's eye and look;
            // other modes to the camera vanilla computed this frame.
            if (firstPersonTarget) {
                normal = eye; ny = p.m_5675_(partial); np = p.m_5686_(partial);
            } else {
                normal = e.getCamera().m_90583_();
                ny = e.getYaw(); np = e.getPitch();
            }
            // A zero dt under the pause check keeps handLimit from easing while paused.
            cam = handback(LEVEL, eye, cin, normal, w,
                    mc.m_91104_() ? 0 : dt, firstPersonTarget);
            // Yaw and pitch blend toward the target view by the same weight as the position.
            yaw += Mth.m_14177_(ny - yaw) * (float) w;
            pitch += (np - pitch) * (float) w;
            lastShot = "handback";
        }
        pitch = Mth.m_14036_(pitch, -89.9f, 89.9f);
        // While the hero model is drawn, keep the lens out of its head.
        boolean entityMode = !mc.f_91066_.m_92176_().m_90612_();
        // Third-person targets skip the push after LANDING, so the lens can settle on vanilla's
        // pose. For example, a lens 0.2 from the eye moves out to 0.45 along the same line if that
        // spot is free.
        if (entityMode
                && (state == ACTIVE || firstPersonTarget || w < LANDING)) {
            Vec3 off = cam.m_82546_(eye);
            double d = off.m_82553_();
            if (d < HEAD_CLEARANCE) {
                // A lens at the eye is pushed behind it, against fwd.
                Vec3 dir = d > 1e-4 ? off.m_82490_(1 / d) : fwd.m_82490_(-1);
                Vec3 out = eye.m_82549_(dir.m_82490_(HEAD_CLEARANCE));
                if (!LEVEL.blocked(out, state == ACTIVE ? cBox : HAND_BOX))
                    cam = out;
            }
        }

        if (state == ACTIVE) {
            // Overlap is always counted with CLOSE_BOX, but lastGood needs the frame's own box to
            // be free.
            boolean inside = LEVEL.blocked(cam, CLOSE_BOX);
            if (!LEVEL.blocked(cam, cBox)) lastGood = cam;
            if (inside) insideBlockFrames++;
        } else {
            boolean inside = handbackInside(LEVEL, cam, normal, w, firstPersonTarget);
            if (inside) { insideBlockFrames++; handbackInsideFrames++; }
        }
        // The FOV offset fades with the handback weight. For example, a shotFov of -8 at w 0.5
        // gives -4.
        fovExtra = shotFov * (1 - w);
        lastFovExtra = fovExtra; lastFov = fovDeg;
        lastHandback = w;
        e.getCamera().m_90581_(cam);
        e.getCamera().m_90572_(yaw, pitch);
        e.setYaw(yaw); e.setPitch(pitch); e.setRoll(0);
        // Read by the next render tick for the detach and first-person restore checks.
        lastEyeDistance = cam.m_82554_(eye); lastDistance = lastEyeDistance;
        Vec3 dirNow = Vec3.m_82498_(pitch, yaw);
        // Speed peaks are in blocks and degrees per tick, and are skipped for frames under 0.05
        // ticks to avoid dividing by tiny intervals.
        if (dtTicks > 0.05 && prevLens != null) {
            maxLensSpeed = Math.max(maxLensSpeed, cam.m_82554_(prevLens) / dtTicks);
            double cos = Mth.m_14008_(dirNow.m_82526_(prevDir), -1, 1);
            maxTurnSpeed = Math.max(maxTurnSpeed, Math.toDegrees(Math.acos(cos)) / dtTicks);
        }
        // History moves only when time advanced, so paused frames keep the last real motion.
        if (dtTicks > 0 || prevLens == null) {
            prevLens = cam; prevDir = dirNow;
        }
        lastCameraPosition = cam;
        lastYaw = yaw; lastPitch = pitch;
        frames++;
        record(mc, cam, yaw, pitch, eye, live ? RIG.victimEye : null);
        } finally { LEVEL.set(null, null); }
    }

    private static boolean closeShot(int shot) {
        return shot == 2 || shot == 3 || shot == 6;
    }

    /** Counts frames in which the hero and the target lie inside the view. */
    private static void record(Minecraft mc, Vec3 cam, float yaw, float pitch,
                               Vec3 eye, Vec3 target) {
        // A zero height falls back to a 16:9 aspect.
        int width = mc.m_91268_().m_85441_();
        int height = mc.m_91268_().m_85442_();
        double aspect = height > 0 ? (double) width / height : 16d / 9d;
        if (inView(cam, yaw, pitch, eye, fovDeg, aspect)) heroInViewFrames++;
        if (target != null) {
            targetFrames++;
            if (inView(cam, yaw, pitch, target, fovDeg, aspect))
                targetInViewFrames++;
        }
    }

    /**
     * Treats fov as the vertical angle and widens the horizontal bound by the aspect. At 70
     * degrees the half tangent is about 0.70, so a point 10 ahead may be 7.0 off vertically and
     * about 12.4 off horizontally at 16:9.
     */
    static boolean inView(Vec3 cam, float yaw, float pitch, Vec3 point,
                          double fov, double aspect) {
        Vec3 f = Vec3.m_82498_(pitch, yaw);
        Vec3 v = point.m_82546_(cam);
        double z = v.m_82526_(f);
        // Points behind or almost at the lens plane are out of view.
        if (z < 0.05d) return false;
        Vec3 r = f.m_82537_(new Vec3(0, 1, 0));
        // When looking straight up or down, the cross product vanishes and the x axis stands in as
        // right.
        r = r.m_82556_() < 1e-8d ? new Vec3(1, 0, 0) : r.m_82541_();
        Vec3 u = r.m_82537_(f);
        double ty = Math.tan(Math.toRadians(fov) * 0.5d);
        return Math.abs(v.m_82526_(u)) <= z * ty
                && Math.abs(v.m_82526_(r)) <= z * ty * aspect;
    }

    // Session-local camera time in ticks.
    private static double ct = -1, beginCt;

    /** Seeds from the session time, then advances with elapsed ticks and
    corrects gently toward the session time; a large gap snaps to it.
    The clock never runs backward. */
    private static void advanceClock(Finisher40Client.Session s, float partial, double dt, double dtTicks) {
        double target = s.time(partial);
        if (ct < 0) { ct = target; beginCt = target; return; }
        double next = ct + dtTicks;
        double err = target - next;
        // A gap of more than 6 ticks snaps to the session time.
        if (Math.abs(err) > 6) next = target;
        else if (dt > 0) next += err * (1 - Math.exp(-dt / 0.12));
        // The max keeps the clock from ever running backward.
        ct = Math.max(ct, next);
    }

    /**
     * Three-slot output buffer for the Finisher40Client point queries.
     */
    private static final double[] VF = new double[3];

    /** Samples hero and victim points and eases the shot frame toward the
    grab heading, or toward the target before the grab. */
    private static void fillRig(LocalPlayer p, Finisher40Client.Session s, float partial, double dt) {
        Rig r = RIG;
        Vec3 eye = Finisher40Client.heroEye(p, partial);
        Vec3 feet = eye.m_82492_(0, p.m_20192_(), 0);
        // After the grab, outside phase 1, the frame eases toward frameYaw with a 0.15 s constant.
        // Otherwise it eases toward the target with 0.12 s, but only when the target is more than
        // 0.5 away horizontally.
        if (s.phase != 1 && !(s.grabAt < 0)) {
            double k = dt <= 0 ? 0 : 1 - Math.exp(-dt / 0.15);
            double tx = Finisher40.fx(s.frameYaw);
            double tz = Finisher40.fz(s.frameYaw);
            double nx = fwd.f_82479_ + (tx - fwd.f_82479_) * k;
            double nz = fwd.f_82481_ + (tz - fwd.f_82481_) * k;
            double nl = Math.sqrt(nx * nx + nz * nz);
            // A near-zero mix, from opposite directions, keeps the old frame instead of
            // normalizing it.
            if (nl > 1e-4) {
                fwd = new Vec3(nx / nl, 0, nz / nl);
                right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
            }
        } else {
            Entity t = s.target();
            if (t != null) {
                double dx = t.m_20185_() - feet.f_82479_;
                double dz = t.m_20189_() - feet.f_82481_;
                double h = Math.sqrt(dx * dx + dz * dz);
                if (h > 0.5) {
                    double k = dt <= 0 ? 0 : 1 - Math.exp(-dt / 0.12);
                    double nx = fwd.f_82479_ + (dx / h - fwd.f_82479_) * k;
                    double nz = fwd.f_82481_ + (dz / h - fwd.f_82481_) * k;
                    double nl = Math.sqrt(nx * nx + nz * nz);
                    if (nl > 1e-4) {
                        fwd = new Vec3(nx / nl, 0, nz / nl);
                        right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
                    }
                }
            }
        }
        r.feet = feet;
        r.eye = eye;
        // Hips and chest are fixed heights above the feet, derived from the eye.
        r.hips = feet.m_82520_(0, 0.8, 0);
        r.chest = feet.m_82520_(0, 1.3, 0);
        Entity t = s.target();
        // Sampled victim feet are preferred, then the entity position at this partial tick, and
        // with no target a point 0.8 ahead.
        if (t != null && Finisher40Client.victimFeet(s, partial, VF)) {
            r.victimFeet = new Vec3(VF[0], VF[1], VF[2]);
        } else if (t != null) {
            r.victimFeet = t.m_20318_(partial);
        } else {
            r.victimFeet = feet.m_82549_(fwd.m_82490_(0.8));
        }
        r.victimHeight = t == null ? 1.9 : t.m_20206_();
        double eyeH = t == null ? 1.7 : t.m_20192_();
        r.victimEye = r.victimFeet.m_82520_(0, eyeH, 0);
        // In mode 1, the victim eye comes from entityPoint instead of the fixed eye height.
        if (t != null && s.mode == 1) {
            Finisher40Client.entityPoint(s, t, r.victimFeet.f_82479_, r.victimFeet.f_82480_, r.victimFeet.f_82481_,
                    false, VF);
            r.victimEye = new Vec3(VF[0], VF[1], VF[2]);
        }
        r.victimTop = r.victimFeet.m_82520_(0, r.victimHeight + 0.12, 0);
        r.victimMid = r.victimFeet.m_82520_(0, r.victimHeight * 0.5, 0);
        boolean collar = s.mode == 1 && t != null;
        double width = t == null ? 0.6 : t.m_20205_();
        // For example, height 3 and width 1.5 give max(1, 0.6) = 1, which is clamped to 0..5.
        r.big = collar ? Mth.m_14008_(Math.max(r.victimHeight - 2, (width - 1) * 1.2), 0, 5) : 0;
        // target box moved to the sampled victim feet
        r.box = collar
                ? t.m_20191_().m_82386_(r.victimFeet.f_82479_ - t.m_20185_(),
                r.victimFeet.f_82480_ - t.m_20186_(), r.victimFeet.f_82481_ - t.m_20189_())
                : null;
        // The FOV is clamped to 30..120 degrees before framing.
        r.fov = Math.toRadians(Mth.m_14008_(fovDeg, 30, 120));
        r.maxAngle = r.fov * FRAME_SHARE;
        // A narrower FOV allows farther lenses. At 50 degrees the scaled limit is about 13.5,
        // while at 90 it falls to about 6.3 and is clamped back up to 9.
        r.maxDistance = Mth.m_14008_(D_MAX * Math.tan(Math.toRadians(35)) / Math.tan(r.fov * 0.5), 9, 14);
    }

    private static int desiredShot(Finisher40Client.Session s) {
        // move 1 selects the choke sequence of shots, and any other value selects grab, eyes,
        // profile and pullout.
        boolean choke = s.move == 1;
        switch (s.phase) {
            case 1:
                return SHOT_DASH;
            case 2:
                return choke ? SHOT_LIFT : SHOT_GRAB;
            case 3:
                return choke ? SHOT_FACES : SHOT_EYES;
            case 4:
                return choke ? SHOT_BURST : SHOT_PROFILE;
            default:
                // a choke kill stays on the burst briefly after the hit
                if (choke && s.killed() && s.hitAt >= 0 && ct - s.hitAt < 2) return SHOT_BURST;
                return choke ? SHOT_DROP : SHOT_PULLOUT;
        }
    }

    /** Horizontal direction {@code deg} degrees around from behind the frame, X part. */
    private static double ax(double deg) {
        double a = Math.toRadians(deg);
        // deg 0 gives the direction behind the frame (-fwd), and deg 90 gives right.
        return -fwd.f_82479_ * Math.cos(a) + right.f_82479_ * Math.sin(a);
    }

    /** Horizontal direction {@code deg} degrees around from behind the frame, Z part. */
    private static double az(double deg) {
        double a = Math.toRadians(deg);
        return -fwd.f_82481_ * Math.cos(a) + right.f_82481_ * Math.sin(a);
    }

    /** Places the lens on an azimuth around {@code pivot}, at least about
    {@code dMin} away and far enough to frame {@code low} to {@code top}. */
    private static void fitted(Vec3 pivot, double azimuth, double camY, double dMin, Vec3 low, Vec3 top, Rig r,
            Vec3[] out) {
        double hx = ax(azimuth), hz = az(azimuth);
        double fit = fitDistance(pivot, hx, hz, camY, low, top, r.maxAngle, r.maxDistance);
        // soft maximum of dMin and the fitted distance
        double d = Math.min(r.maxDistance, dMin + 0.5 * Math.log1p(Math.exp((fit - dMin) / 0.5)));
        // The lens height is camY as given, not the pivot's height.
        Vec3 cam = new Vec3(pivot.f_82479_ + hx * d, camY, pivot.f_82481_ + hz * d);
        out[0] = cam;
        // The look point is one block along the bisector, so the framed span sits centered in
        // view.
        out[1] = cam.m_82549_(bisector(cam, low, top));
    }

    /** Scratch for the current and the outgoing shot. */
    private static final Vec3[] SHOT = new Vec3[2];
    private static final Vec3[] OLD = new Vec3[2];
    /**
     * Crossfaded shot FOV offset, before the kill kick.
     */
    private static double blendedFov;

    /** Fills the designed lens (slot 0) and look point (slot 1) for shot
    {@code index} at session time {@code t}. */
    private static void shot(int index, Finisher40Client.Session s,
                             double t, Rig r, Vec3[] out) {
        Vec3 eye = r.eye, ve = r.victimEye;
        switch (index) {
            case 0: {
                // DASH: chase from behind and to the side, looking
                // between the hero's hips and the victim's eye.
                double deg = 28; // side
                // At 28 degrees the lens sits about 4.06 behind and 2.16 to the side of the feet.
                double x = -fwd.f_82479_ * Math.cos(Math.toRadians(deg))
                        + right.f_82479_ * Math.sin(Math.toRadians(deg));
                double z = -fwd.f_82481_ * Math.cos(Math.toRadians(deg))
                        + right.f_82481_ * Math.sin(Math.toRadians(deg));
                // The lens rises 0.25 per block that the victim eye is above the hero eye,
                // counting up to 6 blocks and ignoring negative differences.
                double above = Mth.m_14008_(ve.f_82480_ - eye.f_82480_, -2, 6);
                Vec3 cam = r.feet.m_82520_(x * 4.6, 1.6 + 0.25 * Math.max(0, above),
                        z * 4.6);
                out[0] = cam;
                out[1] = cam.m_82549_(bisector(cam, r.hips, ve));
                break;
            }
            case 1: {
                // LIFT: low fitted orbit around the pair that swings
                // in slightly after the grab.
                double since = s.grabAt >= 0 ? t - s.grabAt : 0;
                Vec3 pivot = mid(r.feet, r.victimFeet).m_82520_(0, 0, 0);
                double camY = r.feet.f_82480_ + 0.35 + up(r);
                fitted(pivot, side(r, 114 - 8 * Finisher40.smooth(since / 14), 62), camY,
                        3.4 * far(r) * (1 - 0.05 * Finisher40.smooth(since / 14)),
                        r.feet, r.victimTop, r, out);
                break;
            }
            case 2:
            case 3: {
                // FACES + BURST: close two-shot of both faces that
                // pushes in after the beat and as the fire burns.
                double since = s.beatAt >= 0 ? t - s.beatAt : 0;
                // fire is -1 before fireAt, so burn stays 0. Once set, burn grows over 34 ticks.
                double fire = s.fireAt >= 0 ? t - s.fireAt : -1;
                double burn = fire >= 0 ? Finisher40.smooth(Math.min(fire, 34) / 34) : 0;
                Vec3 low = eye.m_82520_(0, -0.32, 0),
                        top = ve.m_82520_(0, 0.34, 0);
                Vec3 pivot = mid(eye, ve);
                // After a full beat and a full burn, push is 1 - 0.06 - 0.32 = 0.62, so the least
                // distance is about 1.09 times far(r).
                double push = 1 - 0.06 * Finisher40.smooth(since / 20) - 0.32 * burn;
                double camY = (eye.f_82480_ + ve.f_82480_) * 0.5 - 0.12 + 0.50 * up(r);
                fitted(pivot, side(r, 96 - 16 * burn, 60 - 10 * burn), camY,
                        1.75 * push * far(r), low, top, r, out);
                lastBurnPush = push;
                break;
            }
            case 4: {
                // DROP: rises and widens after the release.
                double since = s.releaseAt >= 0 ? t - s.releaseAt : 0;
                // Over 12 ticks after release, the lens rises 0.7 and the least distance grows
                // from 3.0 to 5.6 times far(r).
                double k = Finisher40.smooth(since / 12);
                Vec3 pivot = mid(r.feet, r.victimFeet);
                double camY = eye.f_82480_ + 0.20 + 0.70 * k + up(r);
                // The low framed point takes the victim's x and z but the lower of the two foot
                // heights.
                Vec3 low = new Vec3(r.victimFeet.f_82479_,
                        Math.min(r.feet.f_82480_, r.victimFeet.f_82480_), r.victimFeet.f_82481_);
                fitted(pivot, side(r, 104 + 18 * k, 66 + 12 * k), camY,
                        (3.0 + 2.6 * k) * far(r),
                        low, eye.m_82520_(0, 0.30, 0), r, out);
                break;
            }
            case 5: {
                // GRAB: wide two-shot from hips to the victim's top.
                Vec3 pivot = mid(r.feet, r.victimFeet);
                double camY = eye.f_82480_ - 0.05 + 0.50 * up(r);
                fitted(pivot, side(r, 72, 55), camY, 2.9 * far(r),
                        r.hips, r.victimTop, r, out);
                break;
            }
            case 6: {
                // EYES: close shoulder lens that pushes in after the beat.
                double since = s.beatAt >= 0 ? t - s.beatAt : 0;
                // A fixed offset with no fitting. At the start, the lens is 0.66 right and 0.36
                // ahead of the eye, and the side offset shrinks 12% over 14 ticks after the beat.
                double push = 1 - 0.12 * Finisher40.smooth(since / 14);
                Vec3 cam = eye.m_82520_(right.f_82479_ * 0.66 * push + fwd.f_82479_ * 0.36,
                        0.04,
                        right.f_82481_ * 0.66 * push + fwd.f_82481_ * 0.36);
                out[0] = cam;
                out[1] = eye.m_82520_(fwd.f_82479_ * 0.12 - right.f_82479_ * 0.02, -0.02,
                        fwd.f_82481_ * 0.12 - right.f_82481_ * 0.02);
                break;
            }
            case 7: {
                // PROFILE: side view along the line from behind the
                // hero to past the victim.
                Vec3 back = ve.m_82549_(fwd.m_82490_(2.6));
                Vec3 pivot = mid(eye.m_82549_(fwd.m_82490_(-0.30)), back);
                double camY = (eye.f_82480_ + ve.f_82480_) * 0.5 + 0.08 + 0.30 * up(r);
                fitted(pivot, 90, camY, 3.0 * far(r),
                        eye.m_82549_(fwd.m_82490_(-0.35)), back, r, out);
                break;
            }
            default: {
                // PULLOUT: rises and widens slowly after the release.
                double since = s.releaseAt >= 0 ? t - s.releaseAt : 0;
                // Like the drop, with a slightly wider swing (92 to 118) and a 0.9 rise.
                double k = Finisher40.smooth(since / 12);
                Vec3 pivot = mid(r.feet, r.victimFeet);
                double camY = eye.f_82480_ + 0.10 + 0.90 * k + up(r);
                Vec3 low = new Vec3(r.victimFeet.f_82479_,
                        Math.min(r.feet.f_82480_, r.victimFeet.f_82480_), r.victimFeet.f_82481_);
                fitted(pivot, side(r, 92 + 26 * k, 66 + 14 * k), camY,
                        (3.2 + 2.6 * k) * far(r), low,
                        eye.m_82520_(0, 0.30, 0), r, out);
                break;
            }
        }
    }

    private static Vec3 mid(Vec3 a, Vec3 b) {
        return new Vec3((a.f_82479_ + b.f_82479_) * 0.5, (a.f_82480_ + b.f_82480_) * 0.5,
                (a.f_82481_ + b.f_82481_) * 0.5);
    }

    /** Resolves the current shot, starts a crossfade when the shot
    changes, and blends lens, look point and FOV from the previous one. */
    private static Vec3[] blendedShot(Finisher40Client.Session s) {
        int want = desiredShot(s);
        shot(want, s, ct, RIG, SHOT);
        Vec3 cur = SHOT[0], look = SHOT[1];
        double curFov = SHOT_FOV[want];
        // The kick is armed once per chain, when the burst is shown after a killing hit.
        if (want == 3 && kickAt < 0 && s.hitAt >= 0 && s.killed())
            kickAt = s.hitAt;
        if (want != shotIndex) {
            if (shotIndex < 0) {
                // Opening shot: blend in from the start view.
                offCam = startCam.m_82546_(cur);
                Vec3 startLook = startCam.m_82549_(Vec3.m_82498_(
                        startPitch, startYaw).m_82490_(look.m_82554_(cur)));
                offLook = startLook.m_82546_(look);
                offFov = -curFov;
                offStart = ct; offLen = START_BLEND;
            } else {
                // evaluate the outgoing raw orbit at this instant,
                // mixed with whatever it already carried
                double k = 1 - Finisher40.smooth((ct - offStart) / offLen);
                shot(shotIndex, s, ct, RIG, OLD);
                Vec3 old = OLD[0].m_82549_(offCam.m_82490_(k));
                Vec3 oldLook = OLD[1].m_82549_(offLook.m_82490_(k));
                double oldFov = SHOT_FOV[shotIndex] + offFov * k;
                offCam = old.m_82546_(cur);
                offLook = oldLook.m_82546_(look);
                offFov = oldFov - curFov;
                offStart = ct; offLen = SHOT_BLEND[want];
            }
            shotIndex = want; shotChanges++;
            String name = SHOT_NAMES[want];
            // Each name enters the comma list once.
            if (!shotsSeen.contains(name))
                shotsSeen = shotsSeen.isEmpty() ? name : shotsSeen + "," + name;
        }
        lastShotIndex = shotIndex;
        lastShot = SHOT_NAMES[shotIndex];
        // The weight is taken from the share of offLen elapsed since offStart, so each change
        // blends over that shot's SHOT_BLEND ticks.
        double k = 1 - Finisher40.smooth((ct - offStart) / offLen);
        blendedFov = curFov + offFov * k;
        if (k > 0) { cur = cur.m_82549_(offCam.m_82490_(k)); look = look.m_82549_(offLook.m_82490_(k)); }
        return new Vec3[] { cur, look };
    }

    /** Angle subtended by two points at one camera position. */
    private static double angleSubtended(double cx, double cy, double cz,
                                         Vec3 lo, Vec3 hi) {
        double ax = lo.f_82479_ - cx, ay = lo.f_82480_ - cy, az = lo.f_82481_ - cz;
        double bx = hi.f_82479_ - cx, by = hi.f_82480_ - cy, bz = hi.f_82481_ - cz;
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        // A point at the lens counts as the widest angle, so fitDistance treats it as not fitting.
        if (la < 1e-4 || lb < 1e-4) return Math.PI;
        return Math.acos(Mth.m_14008_((ax * bx + ay * by + az * bz)
                / (la * lb), -1, 1));
    }

    /** Smallest distance along (hx, hz) from the pivot, between 0.8 and
    {@code maxDistance}, at which low and top subtend at most
    {@code maxAngle}; found by bisection. */
    static double fitDistance(Vec3 pivot, double hx, double hz, double camY, Vec3 low, Vec3 top, double maxAngle,
            double maxDistance) {
        double lo = 0.8, hi = maxDistance;
        // Returns the near end when it already fits, and the far end when even that does not fit.
        if (angleSubtended(pivot.f_82479_ + hx * lo, camY, pivot.f_82481_ + hz * lo, low, top) <= maxAngle) return lo;
        if (angleSubtended(pivot.f_82479_ + hx * hi, camY, pivot.f_82481_ + hz * hi, low, top) > maxAngle) return hi;
        // 18 halvings narrow the interval to about (9 - 0.8) / 2^18, about 3e-5 blocks at the
        // default limit. hi stays on the side that fits.
        for (int i = 0; i < 18; i++) {
            double mid = (lo + hi) * 0.5;
            if (angleSubtended(pivot.f_82479_ + hx * mid, camY, pivot.f_82481_ + hz * mid, low, top) > maxAngle)
                lo = mid;
            else hi = mid;
        }
        return hi;
    }

    /** Unit direction halfway between the directions from cam to low and to top. */
    static Vec3 bisector(Vec3 cam, Vec3 low, Vec3 top) {
        Vec3 a = low.m_82546_(cam), b = top.m_82546_(cam);
        double la = a.m_82553_(), lb = b.m_82553_();
        // Fallbacks when a point is at the lens: the other point's direction, or fwd when both are
        // at the lens. Opposite directions also use the direction to top.
        if (la < 1e-4) return lb < 1e-4 ? fwd : b.m_82490_(1 / lb);
        if (lb < 1e-4) return a.m_82490_(1 / la);
        Vec3 d = a.m_82490_(1 / la).m_82549_(b.m_82490_(1 / lb));
        double l = d.m_82553_();
        return l < 1e-4 ? b.m_82490_(1 / lb) : d.m_82490_(1 / l);
    }

    /** Pushes a lens inside the target's enlarged box horizontally out to
    the box edge, away from its center. */
    private static Vec3 outsideTarget(Vec3 lens, Rig r) {
        AABB b = r.box;
        if (b == null) return lens;
        // The box is grown by 0.35 on each side, and only lenses inside the grown box are moved.
        AABB in = b.m_82400_(0.35);
        if (!in.m_82390_(lens)) return lens;
        Vec3 c = b.m_82399_();
        double dx = lens.f_82479_ - c.f_82479_, dz = lens.f_82481_ - c.f_82481_;
        double l = Math.sqrt(dx * dx + dz * dz);
        if (l < 1e-4) {
            dx = -fwd.f_82479_; dz = -fwd.f_82481_; l = Math.max(1e-4, Math.sqrt(dx * dx + dz * dz));
        }
        dx /= l; dz /= l;
        // The lens is placed where the ray from the center leaves the grown box. For example, a 1
        // by 1 box grows to 1.7, and direction (0.6, 0.8) gives tx 1.42 and tz 1.06, so the lens
        // lands on the z face at 1.06.
        double tx = Math.abs(dx) < 1e-6 ? Double.MAX_VALUE
                : in.m_82362_() * 0.5 / Math.abs(dx);
        double tz = Math.abs(dz) < 1e-6 ? Double.MAX_VALUE
                : in.m_82385_() * 0.5 / Math.abs(dz);
        double t = Math.min(tx, tz);
        targetPushFrames++;
        // The lens height is kept, and only x and z move.
        return new Vec3(c.f_82479_ + dx * t, lens.f_82480_, c.f_82481_ + dz * t);
    }

    private static float yawOf(Vec3 d) {
        // For example, direction (0,0,1) gives yaw 0 and (-1,0,0) gives yaw 90.
        return (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
    }

    private static float pitchOf(Vec3 d) {
        double h = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
        // Upward directions give negative pitch. A horizontal length floor of 1e-4 keeps straight
        // up and down finite.
        return (float) Mth.m_14008_(-Math.toDegrees(Math.atan2(d.f_82480_,
                Math.max(1e-4, h))), -89, 89);
    }

    /** Decaying FOV spike starting at {@code at}, peaking {@code amp}
    degrees and easing to zero over {@code len} game ticks. */
    private static double kick(double t, double at, double len, double amp) {
        double u = (t - at) / len;
        // Quadratic fade. For example, amp 7 over 7 ticks gives 1.75 degrees at 3.5 ticks in.
        return u < 0 || u >= 1 ? 0 : amp * (1 - u) * (1 - u);
    }

    /** Moves the lens from the cinematic position to the normal one around
    the eye, interpolating direction and radius and keeping the path out of
    terrain. */
    private static Vec3 handback(Terrain w, Vec3 eye, Vec3 cin, Vec3 normal, double wgt, double dt,
            boolean firstPersonTarget) {
        if (wgt <= 0) return cin;
        if (wgt >= 1) return normal;
        Vec3 a = cin.m_82546_(eye), b = normal.m_82546_(eye);
        double ra = a.m_82553_(), rb = b.m_82553_();
        double r;
        Vec3 dir;
        // A lens at the eye blends position linearly. A target at the eye keeps the lens direction
        // and shrinks the radius. Otherwise the direction is slerped and the radius is
        // interpolated linearly.
        if (ra < 0.05) {
            Vec3 d = lerp(cin, normal, wgt).m_82546_(eye);
            r = d.m_82553_();
            dir = r < 1e-4 ? fwd : d.m_82490_(1 / r);
        } else if (rb < 0.05) {
            dir = a.m_82490_(1 / ra);
            r = ra * (1 - wgt) + rb * wgt;
        } else {
            dir = slerp(a.m_82490_(1 / ra), b.m_82490_(1 / rb), wgt);
            r = ra + (rb - ra) * wgt;
        }
        // A radius near zero needs no terrain checks, and it clears the cap.
        if (r < 1e-3) { handLimit = NO_LIMIT; return eye.m_82549_(dir.m_82490_(r)); }
        double clip = clipFromEye(w, eye, dir, r, HAND_BOX);
        double cur = Math.min(r, handLimit);
        // close in quickly when terrain gets near, ease back out slowly
        if (clip < cur - 1e-4) {
            // The cap eases in only when the stretch between clip and the current radius is free.
            // Otherwise it snaps to the clip distance at once.
            if (dt > 0 && radialFree(w, eye, dir, clip, cur))
                handLimit = cur + (clip - cur) * (1 - Math.exp(-dt / HAND_IN_TAU));
            else handLimit = clip;
        } else if (handLimit != NO_LIMIT) {
            handLimit = dt > 0 ? cur + (clip - cur) * (1 - Math.exp(-dt / HAND_OUT_TAU)) : cur;
            // Once the cap eases back to the full radius, it is dropped.
            if (handLimit >= r - 1e-3) handLimit = NO_LIMIT;
        }
        double rl = Math.min(r, handLimit);
        if (w.blocked(eye.m_82549_(dir.m_82490_(rl)), HAND_BOX)) {
            double s;
            // Walks toward the eye in 0.05 steps until the box is free, and keeps that radius as
            // the new cap.
            for (s = rl; s > 0 && w.blocked(eye.m_82549_(dir.m_82490_(s)), HAND_BOX); s -= 0.05) {}
            rl = Math.max(0, s);
            handLimit = rl;
        }
        // third-person targets settle onto vanilla's own clip distance at the end
        if (!firstPersonTarget && wgt > LANDING) {
            double land = Finisher40.smooth((wgt - LANDING) / (1 - LANDING));
            double allowed = vanillaClip(w, eye, dir, r);
            // The search starts only when the target position itself is free. allowed walks down
            // in 0.02 steps, never below rl, while blocked.
            if (allowed > rl && !w.blocked(normal, HAND_BOX)) {
                for (; allowed > rl && w.blocked(eye.m_82549_(dir.m_82490_(allowed)), HAND_BOX);
                        allowed = Math.max(rl, allowed - 0.02)) {}
            }
            // The lens moves toward vanilla's distance by the landing weight, and only outward.
            if (allowed > rl) rl += (allowed - rl) * land;
        }
        return eye.m_82549_(dir.m_82490_(rl));
    }

    private static boolean handbackInside(Terrain w, Vec3 cam, Vec3 normal, double wgt, boolean firstPersonTarget) {
        // Counts only a lens more than HAND_BOX from the target. For a third-person target after
        // LANDING, it counts only if the target position itself is free.
        if (normal != null && !(cam.m_82554_(normal) <= HAND_BOX) && w.blocked(cam, HAND_BOX))
            return firstPersonTarget || wgt <= LANDING || !w.blocked(normal, HAND_BOX);
        return false;
    }

    /** Free distance along dir from the eye, casting the box corners and center. */
    private static double clipFromEye(Terrain w, Vec3 eye, Vec3 dir, double r, double half) {
        double best = r;
        // Rays extend 2 * half past the radius, from each of the eight box corners and the center.
        Vec3 end = eye.m_82549_(dir.m_82490_(r + 2 * half));
        for (int i = 0; i < 9; i++) {
            double ox = i == 8 ? 0 : (i & 1) == 0 ? -half : half;
            double oy = i == 8 ? 0 : (i & 2) == 0 ? -half : half;
            double oz = i == 8 ? 0 : (i & 4) == 0 ? -half : half;
            double hit = w.hit(eye.m_82520_(ox, oy, oz), end.m_82520_(ox, oy, oz));
            // For example, a hit at 2.0 gives a free distance of 1.94 after RAY_MARGIN, never
            // below 0.
            if (hit >= 0) best = Math.min(best, Math.max(0, hit - RAY_MARGIN));
        }
        return best;
    }

    private static boolean radialFree(Terrain w, Vec3 eye, Vec3 dir, double from, double to) {
        double len = to - from;
        // Samples about every 0.1 block, with 1 to 40 steps and both ends included. For example, a
        // length of 0.35 gives 4 steps and 5 samples.
        int steps = Math.min(40, Math.max(1, (int) Math.ceil(len / 0.1)));
        for (int i = 0; i <= steps; i++) {
            if (w.blocked(eye.m_82549_(dir.m_82490_(from + len * i / steps)), HAND_BOX)) return false;
        }
        return true;
    }

    /** Distance a vanilla-style third-person camera would keep along dir. */
    private static double vanillaClip(Terrain w, Vec3 eye, Vec3 dir, double r) {
        double best = r;
        // Rays from eight corners at 0.1 offsets reach 0.25 past the radius. The limit is the
        // distance from the eye to each hit point, with no margin.
        Vec3 end = eye.m_82549_(dir.m_82490_(r + 0.25));
        for (int i = 0; i < 8; i++) {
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
        double dot = Mth.m_14008_(a.m_82526_(b), -1, 1);
        // Near-parallel inputs fall back to a normalized lerp, where the sine formula would divide
        // by almost zero.
        if (dot > 0.9995) {
            Vec3 l = lerp(a, b, t);
            double len = l.m_82553_();
            return len < 1e-6 ? a : l.m_82490_(1 / len);
        }
        if (dot < -0.9995) {
            // opposite directions: turn around the vertical axis
            double ang = Math.PI * t;
            // A half turn by PI * t around the vertical axis. It keeps a's vertical part, then
            // normalizes.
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

    /** Terrain backed by the client level; larger boxes also avoid liquid
    unless the viewer is already in water or lava. */
    static final class LevelTerrain implements Terrain {
        Level level;
        Entity viewer;
        boolean avoidLiquid;

        LevelTerrain set(Level level, Entity viewer) {
            this.level = level;
            this.viewer = viewer;
            // Recomputed on every set. A null viewer leaves avoidLiquid false.
            avoidLiquid = viewer != null && !viewer.m_204029_(FluidTags.f_13131_) && !viewer.m_20077_();
            return this;
        }

        @Override
        public boolean blocked(Vec3 p, double half) {
            AABB box = new AABB(p.f_82479_ - half, p.f_82480_ - half, p.f_82481_ - half, p.f_82479_ + half,
                    p.f_82480_ + half, p.f_82481_ + half);
            // Liquid counts only at half sizes from CLOSE_BOX up, so HAND_BOX and ORIGIN_BOX tests
            // ignore it.
            return !level.m_45772_(box) || avoidLiquid && half >= CLOSE_BOX && level.m_46855_(box);
        }

        @Override
        public double hit(Vec3 a, Vec3 b) {
            BlockHitResult hit = level.m_45547_(new ClipContext(a, b, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE,
                    viewer));
            // Ray distance from a, ignoring fluids through Fluid.NONE, with -1 on a miss.
            return hit.m_6662_() == HitResult.Type.MISS ? -1 : a.m_82554_(hit.m_82450_());
        }
    }

    /**
     * Shared terrain. Every user binds it with set and unbinds it in a finally block.
     */
    private static final LevelTerrain LEVEL = new LevelTerrain();

    private static boolean blockedPoint(Terrain w, Vec3 p) {
        // Uses the frame's cBox, so results depend on the current shot.
        return w.blocked(p, cBox);
    }

    /** Lifts p in quarter-block steps until it is free, at most maxSteps times. */
    private static Vec3 raise(Terrain w, Vec3 p, int maxSteps) {
        Vec3 c = p;
        // For example, 16 steps allow up to 4 blocks of lift, and a point still blocked after them
        // is returned as it is.
        for (int i = 0; i < maxSteps && blockedPoint(w, c); i++) c = c.m_82520_(0, 0.25, 0);
        return c;
    }

    /** Highest free point up to a block above safe, used as the sight origin. */
    private static Vec3 sightOrigin(Terrain w, Vec3 safe) {
        Vec3 o = safe;
        for (int i = 1; i <= SIGHT_LIFT_STEPS; i++) {
            Vec3 c = safe.m_82520_(0, i * 0.25, 0);
            // Stops at the first blocked step, so the origin never passes through a ceiling.
            if (w.blocked(c, ORIGIN_BOX)) break;
            o = c;
        }
        return o;
    }

    private static boolean sightClear(Terrain w, Vec3 from, Vec3 to) {
        // A second ray to a point cBox lower also has to be clear, so the bottom of the lens box
        // is visible too.
        return w.hit(from, to) < 0 && w.hit(from, to.m_82520_(0, -cBox, 0)) < 0;
    }

    /** Share of the origin-to-lens line the lens may use before terrain
    blocks the sight line or the lens box. */
    private static double pullShare(Terrain w, Vec3 origin, Vec3 sight, Vec3 lens, Vec3 d, double len) {
        boolean lensClear = !blockedPoint(w, lens);
        if (!lensClear) {
            // A blocked lens walks toward the origin in 0.1-block steps. For example, with len 5,
            // s starts at 0.98 and falls by 0.02 each step.
            for (double s = 1 - 0.1 / len; s > 0; s -= 0.1 / len) {
                Vec3 c = origin.m_82549_(d.m_82490_(s));
                if (!blockedPoint(w, c) && sightClear(w, origin, c)) return s;
            }
            return 0;
        }
        double hit = w.hit(origin, sight);
        // hits within NEAR of the origin are ignored when the rest is clear
        if (hit >= 0 && hit < NEAR && len > NEAR) {
            Vec3 s = sight.m_82546_(origin);
            Vec3 from = origin.m_82549_(s.m_82490_(NEAR / s.m_82553_()));
            // The second cast starts NEAR along the sight line. A blocked start counts as clear,
            // so the earlier near hit is ignored.
            double far = w.blocked(from, ORIGIN_BOX) ? -1 : w.hit(from, sight);
            hit = far < 0 ? -1 : NEAR + far;
        }
        if (hit < 0) return 1;
        // The share never drops below NEAR / len. For example, with len 7, cBox 0.2 and a hit at
        // 3, the share starts at (3 - 0.06 - 0.2) / 7, about 0.39, and steps down only while
        // blocked.
        double floor = Math.min(1, NEAR / len);
        double share;
        for (share = Math.max(floor, (hit - RAY_MARGIN - cBox) / len); share > floor
                && blockedPoint(w, origin.m_82549_(d.m_82490_(share))); share = Math.max(floor, share - 0.1 / len)) {}
        // When even the floor is blocked, it returns 1, which leaves the lens for the guard.
        return blockedPoint(w, origin.m_82549_(d.m_82490_(share))) ? 1 : share;
    }

    /** Smallest lift above c that is free and seen from the origin, or -1. */
    private static double crane(Terrain w, Vec3 c, Vec3 origin) {
        for (int k = 0; k <= CRANE_STEPS; k++) {
            // Checks lifts of 0 to 2 blocks in quarter steps.
            Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && sightClear(w, origin, p)) return k * 0.25;
        }
        return -1;
    }

    /** Last resort for a lens still inside terrain: pull toward the origin,
    climb, search a ring around the origin, then fall back to the last good
    position. */
    private static Vec3 guard(Terrain w, Vec3 cam, Vec3 origin) {
        boolean originOpen = !w.blocked(origin, ORIGIN_BOX);
        Vec3 pulled = null;
        if (originOpen) {
            Vec3 d = origin.m_82546_(cam);
            double len = d.m_82553_();
            for (double s = 0.1; s < len; s += 0.1) {
                Vec3 c = cam.m_82549_(d.m_82490_(s / len));
                if (!blockedPoint(w, c) && sightClear(w, origin, c)) { pulled = c; break; }
            }
            // A pulled point is accepted at once only when it stays at least 0.8 from the origin.
            // A nearer one is kept as a late fallback.
            if (pulled != null && pulled.m_82554_(origin) >= 0.8) return pulled;
        }
        // Climbs up to 6 blocks without checking sight.
        for (int i = 1; i <= 24; i++) {
            Vec3 c = cam.m_82520_(0, i * 0.25, 0);
            if (!blockedPoint(w, c)) return c;
        }
        if (originOpen) {
            // Ring radius is the lens distance clamped to 2..6, with 12 azimuths 30 degrees apart
            // at each of three elevations. The candidate nearest the lens wins.
            double dist = Math.max(2, Math.min(6, cam.m_82554_(origin)));
            double base = Math.atan2(cam.f_82481_ - origin.f_82481_, cam.f_82479_ - origin.f_82479_);
            Vec3 best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (double elevation : new double[] { 20, 45, 70 }) {
                double e = Math.toRadians(elevation);
                for (int k = 0; k < 12; k++) {
                    double a = base + Math.toRadians(k * 30.0);
                    Vec3 c = origin.m_82520_(Math.cos(a) * Math.cos(e) * dist, Math.sin(e) * dist,
                            Math.sin(a) * Math.cos(e) * dist);
                    double m = c.m_82557_(cam);
                    if (m < bestDist && !blockedPoint(w, c) && sightClear(w, origin, c)) {
                        best = c; bestDist = m;
                    }
                }
            }
            if (best != null) return best;
        }
        if (lastGood != null && !blockedPoint(w, lastGood)) return lastGood;
        if (pulled != null) return pulled;
        // null when everything fails, which leaves solve's lens unchanged.
        return !blockedPoint(w, origin) ? origin : null;
    }

    /** Rotates point around pivot's vertical axis by deg degrees. */
    private static Vec3 rotateAround(Vec3 point, Vec3 pivot, double deg) {
        // Positive degrees turn from +x toward +z, and height is kept.
        if (Math.abs(deg) < 1e-4) return point;
        double a = Math.toRadians(deg);
        double dx = point.f_82479_ - pivot.f_82479_, dz = point.f_82481_ - pivot.f_82481_;
        return new Vec3(pivot.f_82479_ + dx * Math.cos(a) - dz * Math.sin(a), point.f_82480_,
                pivot.f_82481_ + dx * Math.sin(a) + dz * Math.cos(a));
    }

    /** 1 if c or a point above it is seen from the origin, otherwise the clear share of the line. */
    private static double clearFraction(Terrain w, Vec3 c, Vec3 origin) {
        double len = origin.m_82554_(c);
        if (len < 1e-3) return 1;
        // Lifts of 0, 0.5, 1, 1.5 and 2 blocks count as full clearance if any is free and seen.
        for (int k = 0; k <= 8; k += 2) {
            Vec3 p = k == 0 ? c : c.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && w.hit(origin, p) < 0) return 1;
        }
        double hit = w.hit(origin, c);
        // Otherwise the share before the hit, less 0.25. For example, a hit at 3 on a 5-block line
        // gives 0.55.
        return hit < 0 ? 1 : Math.max(0, hit - 0.25) / len;
    }

    private static boolean targetSeen(Terrain w, Vec3 lens, Vec3 target) {
        // Casts from the target to the lens at lifts of 0, 1 and 2 blocks.
        for (int k = 0; k <= 8; k += 4) {
            Vec3 p = k == 0 ? lens : lens.m_82520_(0, k * 0.25, 0);
            if (!blockedPoint(w, p) && w.hit(target, p) < 0) return true;
        }
        return false;
    }

    private static void chooseSwing(Level level, Entity viewer) {
        // Runs only after a live frame has cached its inputs.
        if (cDesigned == null) return;
        try {
            chooseSwing(LEVEL.set(level, viewer));
        } finally { LEVEL.set(null, null); }
    }

    /** Picks the smallest swing of the designed lens around the pivot that
    sees the hero and, if possible, the target; otherwise the clearest one,
    preferring to keep the current swing. */
    private static void chooseSwing(Terrain w) {
        Vec3 origin = sightOrigin(w, raise(w, cHero, 16));
        Vec3 pivot = raise(w, cPivot, 16);
        // The target check is skipped when the target point itself is blocked.
        boolean targetCheck = cTarget != null && !w.blocked(cTarget, ORIGIN_BOX);
        double best = Double.NaN, heroOnly = Double.NaN;
        double bestFraction = -1, currentFraction = -1;
        double bestBlocked = swingTarget;
        // m takes the values 0, 1, 3 and 5, so 0 is tried alone and then each ± pair. The loop
        // stops as soon as a swing sees both.
        for (int m = 0; m < SWINGS.length && Double.isNaN(best); m += m == 0 ? 1 : 2) {
            int pairs = m == 0 ? 1 : 2;
            // try the side of the current swing first
            boolean flip = pairs == 2 && SWINGS[m + 1] == swingTarget;
            for (int k = 0; k < pairs; k++) {
                double s = SWINGS[m + (flip ? 1 - k : k)];
                Vec3 lens = raise(w, rotateAround(cDesigned, pivot, s), 12);
                double f = clearFraction(w, lens, origin);
                if (s == swingTarget) currentFraction = f;
                // 0.92 clearance counts as seeing the hero. The first such swing that misses the
                // target is kept as heroOnly.
                if (f >= 0.92) {
                    if (!targetCheck || targetSeen(w, lens, cTarget)) { best = s; break; }
                    if (Double.isNaN(heroOnly)) heroOnly = s;
                }
                if (f > bestFraction) { bestFraction = f; bestBlocked = s; }
            }
        }
        if (Double.isNaN(best)) best = heroOnly;
        if (Double.isNaN(best))
            best = currentFraction >= 0 && bestFraction <= currentFraction + 0.05 ? swingTarget : bestBlocked;
        if (best != swingTarget) { swingTarget = best; swingChanges++; }
    }

    /** Resolves a designed lens against terrain: swing around the pivot,
    lift out of blocks (looking ahead along its motion), pull in toward the
    hero's sight origin, and guard as a last resort. */
    private static Vec3 solve(Terrain w, Vec3 designed, Vec3 pivotPoint, Vec3 heroPoint, double dt) {
        // A 0.35 s ease, or a snap when dt is 0. For example, a 0.05 s frame closes about 13% of
        // the gap.
        swing += (swingTarget - swing) * (dt <= 0 ? 1 : 1 - Math.exp(-dt / 0.35));
        lastSwing = swing;
        Vec3 pivot = raise(w, pivotPoint, 16);
        Vec3 origin = sightOrigin(w, raise(w, heroPoint, 16));
        Vec3 cam = rotateAround(designed, pivot, swing);
        // boxNeed is the lift needed to free the lens box. The crane then adds the lift needed for
        // the origin to see the lens.
        double boxNeed = raise(w, cam, 16).f_82480_ - cam.f_82480_;
        double crane = crane(w, cam.m_82520_(0, boxNeed, 0), origin);
        double need = boxNeed + Math.max(0, crane);
        if (prevDesigned != null && dt > 0) {
            Vec3 v = cam.m_82546_(prevDesigned);
            double step = v.m_82553_();
            if (step > 1e-3) {
                // Lookahead distance is the velocity times 0.15 s, capped at 1.5. For example, 0.1
                // blocks per 0.05 s frame looks 0.3 ahead.
                Vec3 p = cam.m_82549_(v.m_82490_(Math.min(LOOKAHEAD_MAX, step / dt * LOOKAHEAD) / step));
                double ahead = raise(w, p, 16).f_82480_ - p.f_82480_;
                Vec3 a = cam.m_82520_(0, ahead, 0);
                // The lookahead lift is taken only when it is higher, free, and visible whenever
                // the crane found a visible spot.
                if (ahead > need && !blockedPoint(w, a) && (crane < 0 || sightClear(w, origin, a))) need = ahead;
            }
        }
        prevDesigned = cam;
        // rise quickly, lower slowly and only along an open path
        if (!(lift < 0) && !(dt <= 0)) {
            if (lift < need) {
                // Rises with a 0.07 s constant and never below boxNeed. If the eased height is
                // still blocked, it jumps to the full need.
                lift = Math.max(boxNeed, lift + (need - lift) * (1 - Math.exp(-dt / 0.07)));
                if (lift < need - 1e-4 && blockedPoint(w, cam.m_82520_(0, lift, 0))) lift = need;
            } else {
                // Lowers with a 0.25 s constant. A blocked or hidden eased height drops to need at
                // once, or holds the current lift when that is free and seen.
                double eased = lift + (need - lift) * (1 - Math.exp(-dt / 0.25));
                if (eased > need + 1e-4) {
                    Vec3 e = cam.m_82520_(0, eased, 0);
                    if (blockedPoint(w, e)) {
                        eased = need;
                    } else if (!sightClear(w, origin, e)) {
                        Vec3 held = cam.m_82520_(0, lift, 0);
                        if (crane >= 0) eased = need;
                        else if (!blockedPoint(w, held) && sightClear(w, origin, held)) eased = lift;
                    }
                }
                lift = eased;
            }
        } else {
            lift = need;
        }
        Vec3 lifted = cam;
        if (lift > 1e-4) {
            lifted = cam.m_82520_(0, lift, 0);
            raisedFrames++;
        }
        Vec3 d = lifted.m_82546_(origin);
        double len = d.m_82553_();
        if (len > 1e-3) {
            // While the lift is still rising, sight is tested at the full needed height.
            Vec3 sight = lift < need - 1e-4 ? cam.m_82520_(0, need, 0) : lifted;
            double share = pullShare(w, origin, sight, lifted, d, len);
            // pull in at once, let back out slowly
            if (!(pull < 0) && !(share < pull) && !(dt <= 0)) pull += (share - pull) * (1 - Math.exp(-dt / 0.25));
            else pull = share;
            if (pull < 0.9999) {
                pullInFrames++;
                // The lens sits at the share along the line from the origin to the lifted lens.
                cam = origin.m_82549_(d.m_82490_(pull));
            } else {
                cam = lifted;
            }
        } else {
            cam = lifted;
        }
        // The guard runs only when the final lens is still blocked.
        if (blockedPoint(w, cam)) {
            Vec3 g = guard(w, cam, origin);
            if (g != null) { cam = g; guardFrames++; }
        }
        return cam;
    }
}
