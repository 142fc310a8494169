/*
 * Places an over-the-shoulder third-person camera for players who pass hero(), and reshapes it
 * every frame. A client tick handler takes perspective presses and cycles from first person to the
 * shoulder view, then to the plain back view, then onward. Two camera-angle handlers split frames
 * by ironFrame43() and run frame(), which builds a smoothed pivot, blends a flight arm, clips it
 * against blocks, damps its length, optionally offsets the lens and may steer the player's
 * rotation toward the aim point. synchronizePerspective() runs first on every path and clears
 * shoulder mode and damper state whenever the level, player, hero state or camera type stops
 * matching. All state is static and shared across frames, and the public qa fields expose
 * per-frame measurements.
 */
package dev.brivilia.client;

import dev.brivilia.clark45.client.ClarkCamera45;
import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.finisher40.client.Finisher40Camera;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.client.Shazam42Camera;
import dev.brivilia.ultimate26.Ultimate26Client;
import dev.brivilia.uplift37.Uplift37Camera;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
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
 * Subscribed on the client event bus; every member is static and the private constructor prevents
 * instances.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ShoulderCamera {
    /**
     * Ground framing in blocks: length behind the view, sideways shoulder shift and upward lift,
     * used as is when flyZoom and flyBoost are 0.
     */
    private static final double DISTANCE = 2.40;
    private static final double SHOULDER = 1.30;
    private static final double LIFT = 0.12;
    // flight & boost read bigger
    private static final double FLY_DISTANCE = 4.6;
    /**
     * IronMan43 flight framing; boost adds length and lift scaled by flyBoost but never a sideways
     * shift.
     */
    private static final double FLY_SHOULDER = 0.75;
    private static final double FLY_LIFT = 0.55;
    private static final double BOOST_DISTANCE = 1.3;
    private static final double BOOST_LIFT = 0.15;
    // Flight zoom and boost blend, eased toward the shoulderZoom() targets
    private static double flyZoom;
    private static double flyBoost;
    // Current arm shape, rebuilt each frame from the blend above
    private static double armLen = 2.4;
    private static double armSide = 1.3;
    private static double armLift = 0.12;
    // Arm length used this frame.
    public static volatile double qaArmLength;
    // IronMan43 spring-arm reflection
    private static Method ironZoom43;
    /**
     * Set by the first ironZoom() call and never cleared, so the class lookup runs once and a
     * failed lookup stays null.
     */
    private static boolean ironZoomLooked43;
    // Reflected FlightCam46.shoulderZoom()
    private static Method heroZoom46;
    // Distance between the drawn camera position and the placed lens last frame.
    public static volatile double qaShownOffset;
    /**
     * Flight framing for frames that are not IronMan43 ones, blended with the values from
     * heroZoom46(); the constants play the same roles as the FLY_ and BOOST_ set.
     */
    private static final double HERO_FLY_DISTANCE = 3.0;
    private static final double HERO_FLY_SHOULDER = 1.0;
    private static final double HERO_FLY_LIFT = 0.7;
    private static final double HERO_BOOST_DISTANCE = 0.4;
    private static final double HERO_BOOST_LIFT = 0.1;
    private static boolean heroZoomLooked46;
    /**
     * CAMERA_RADIUS sizes the corner rays for the ideal arm; SAFETY_RADIUS is a thinner probe
     * whose result caps the damped arm outright; CLIP_MARGIN is taken off each hit so the lens
     * stops short of the surface.
     */
    private static final double CAMERA_RADIUS = 0.14;
    private static final double SAFETY_RADIUS = 0.06;
    private static final double CLIP_MARGIN = 0.06;
    /**
     * Aim ray reach, the slice length used to gather entities along it, and the most aim() may
     * rotate the player away from the view on each axis, in degrees.
     */
    private static final double AIM_RANGE = 256.0;
    private static final double AIM_STEP = 16.0;
    private static final float AIM_MAX_TURN = 35.0F;
    /**
     * viewYaw and viewPitch hold the camera's own direction while aiming; aimYaw and aimPitch hold
     * the rotation aim() last wrote, so mouse input can be read as the player's rotation minus
     * those angles.
     */
    private static boolean aimOn;
    private static float viewYaw, viewPitch, aimYaw, aimPitch;
    /**
     * The player whose rotation aim() changed; releaseAim() restores rotation only if the current
     * player is this same entity.
     */
    private static Entity aimPlayer;
    public static volatile int qaAimFrames;
    public static volatile double qaAimYawOff;
    public static volatile double qaAimPitchOff;
    public static volatile double qaAimDist;
    public static volatile double qaAimMiss;      // gap aim-ray -> hit point
    public static volatile double qaAimX, qaAimY, qaAimZ; // world aim point
    /**
     * PREDICT_SECONDS turns the smoothed turn rates into a look-ahead angle capped at
     * PREDICT_MAX_TURN degrees; PREDICT_MAX_MOVE caps the pivot look-ahead in blocks.
     */
    private static final double PREDICT_SECONDS = 0.12;
    private static final double PREDICT_MAX_MOVE = 1.0;
    private static final double PREDICT_MAX_TURN = 40.0;
    /**
     * Time constants for ease(): the arm pulls in over IN_SECONDS, waits OUT_HOLD_SECONDS after
     * any pull-in, then lets out over OUT_SECONDS; a glide entry starts at ENTER_FROM blocks and
     * opens over ENTER_SECONDS.
     */
    private static final double IN_SECONDS = 0.055;
    private static final double OUT_SECONDS = 0.24;
    private static final double OUT_HOLD_SECONDS = 0.18;
    private static final double ENTER_FROM = 0.55;
    private static final double ENTER_SECONDS = 0.10;
    /**
     * EYE_SECONDS eases eye-height changes; STEP_SECONDS eases feet height, which may trail the
     * live value by at most STEP_MAX blocks.
     */
    private static final double EYE_SECONDS = 0.08;
    private static final double STEP_SECONDS = 0.075;
    private static final double STEP_MAX = 0.60;
    /**
     * Vertical speed bands for the smoothstep that fades step smoothing out: on ground smoothing
     * is full below 0.10 and gone above 0.20, in the air the band is 0.02 to 0.06.
     */
    private static final double STEP_GROUND_SOFT = 0.10;
    private static final double STEP_GROUND_RIGID = 0.20;
    private static final double STEP_SOFT = 0.02;
    private static final double STEP_RIGID = 0.06;
    /**
     * Caps dt so one long stall cannot make ease() close almost the whole gap; gaps over half a
     * second make the frame fresh instead.
     */
    private static final double MAX_FRAME_SECONDS = 0.10;

    // dual-timescale damper state
    private static ClientLevel previousLevel;
    private static Entity previousPlayer;
    private static Vec3 previousRaw;
    private static long previousFrameNanos;
    /**
     * armDistance is the damped arm length actually used, holdOut the seconds left before it may
     * lengthen, entering true during a glide-in from first person.
     */
    private static double armDistance;
    private static double holdOut;
    private static boolean entering;
    /**
     * NaN means unset; frame() reseeds both from the live values when either is NaN.
     */
    private static double smoothFeetY = Double.NaN;
    private static double smoothEyeHeight = Double.NaN;
    private static float previousYaw;
    private static float previousPitch;
    /**
     * Smoothed turn rates in degrees per second, read only by the prediction step.
     */
    private static double yawRate, pitchRate;
    /**
     * Level and player the shoulder flag belongs to; a change to either clears shoulderActive.
     */
    private static ClientLevel perspectiveLevel;
    private static Entity perspectivePlayer;
    /**
     * Needed because the shoulder view and the plain back view both use THIRD_PERSON_BACK, so the
     * camera type alone cannot tell them apart.
     */
    private static boolean shoulderActive;
    /**
     * Diagnostics written by stats() and aim(); qaReset() zeroes the counters and maxima.
     */
    public static volatile int qaFrames;
    public static volatile double qaArm, qaTarget, qaFull;
    public static volatile double qaPivotY, qaRawEyeY, qaMaxArmDrop, qaMaxArmRise, qaMaxPivotStep, qaMaxRawStep;
    public static volatile int qaCuts, qaInside, qaReversals, qaPredicted;
    public static volatile double qaMaxLag, qaMaxFeetLag;
    /**
     * Previous-frame values for stats(); NaN means no previous frame, and reset() returns them to
     * NaN.
     */
    private static double qaLastArm = Double.NaN;
    private static double qaLastPivotY = Double.NaN, qaLastRawY = Double.NaN;
    /**
     * Arm length where the current swing direction began; a direction change counts as a reversal
     * only if the swing covered more than 0.05 blocks.
     */
    private static double qaSwingFrom = Double.NaN;
    private static int qaLastDir;
    private static Method ironFormed43;
    private static boolean ironLooked43;

    private ShoulderCamera() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // At tick start, when synchronized and f_91080_ is null, the loop calls cycle with glide
        // on once for each time the key check returns true.
        if (event.phase == TickEvent.Phase.START) {
            Minecraft minecraft = Minecraft.m_91087_();
            if (synchronizePerspective(minecraft)
                    && minecraft.f_91080_ == null) {
                while (minecraft.f_91066_.f_92103_.m_90859_()) cycle(minecraft, true);
            }
        }
    }

    /**
     * Cycles without the glide-in, so entering the shoulder view places the arm straight at its
     * target.
     */
    public static void cyclePerspective(Minecraft mc) {
        cycle(mc, false);
    }

    /**
     * First person goes to the shoulder view (THIRD_PERSON_BACK with the flag set), the shoulder
     * view goes to plain THIRD_PERSON_BACK with the flag cleared, and any other type moves on
     * through m_90614_.
     */
    private static void cycle(Minecraft mc, boolean glide) {
        if (!synchronizePerspective(mc)) return;
        CameraType from = mc.f_91066_.m_92176_();
        CameraType to;
        boolean enter = false;
        if (from == CameraType.FIRST_PERSON) {
            to = CameraType.THIRD_PERSON_BACK;
            shoulderActive = true;
            enter = glide;
        } else if (from == CameraType.THIRD_PERSON_BACK && shoulderActive) {
            to = CameraType.THIRD_PERSON_BACK;
            shoulderActive = false;
        } else {
            to = from.m_90614_();
            shoulderActive = false;
        }
        mc.f_91066_.m_92157_(to);
        reset();
        // Set after reset() because reset() clears entering.
        entering = enter;
        // m_109106_ is called only when m_90612_ differs between the old and new types; m_109826_
        // runs on every cycle.
        if (from.m_90612_() != to.m_90612_()) {
            mc.f_91063_.m_109106_(to.m_90612_() ? mc.m_91288_() : null);
        }
        mc.f_91060_.m_109826_();
    }

    /**
     * Synchronizes first, so a flag left from another level, player or non-hero state reads false.
     */
    public static boolean isShoulderActive() {
        return synchronizePerspective(Minecraft.m_91087_()) && shoulderActive;
    }

    /**
     * A suit, a Shazam42 transformation or a formed IronMan43 suit enables the shoulder camera.
     */
    private static boolean hero(Minecraft mc) {
        return classicHero(mc) || ironMan43(mc.f_91074_);
    }

    /**
     * Hero check without IronMan43; ironFrame43 uses it to tell which handler runs the frame.
     */
    private static boolean classicHero(Minecraft mc) {
        if (ClientPowers.suited(mc.f_91074_)) return true;
        // A Shazam42 transformation also counts; without that mod this is false.
        try { return Shazam42.isTransformed(mc.f_91074_); }
        catch (LinkageError e) { return false; }
    }

    // Reflect so builds without IronMan43 never link it.
    private static boolean ironMan43(Player p) {
        // Looks up NanoSuit43.formed first, then IronMan43.deployed, each taking a LivingEntity;
        // if both are absent the method stays null and this returns false from then on.
        if (!ironLooked43) { ironLooked43 = true;
            ironFormed43 = ironMethod43("dev.brivilia.ironman43.NanoSuit43", "formed");
            if (ironFormed43 == null) ironFormed43 = ironMethod43("dev.brivilia.ironman43.IronMan43", "deployed"); }
        // Any throw from the call, or a result other than Boolean.TRUE, counts as not formed.
        try { return ironFormed43 != null && p != null && Boolean.TRUE.equals(ironFormed43.invoke(null, p)); }
        catch (Throwable t) { return false; }
    }
    /**
     * Returns null when the class or method cannot be found, which ironMan43 treats as
     * unavailable.
     */
    private static Method ironMethod43(String cls, String name) {
        try { return Class.forName(cls).getMethod(name, LivingEntity.class); } catch (Throwable t) { return null; }
    }

    /**
     * True only for an IronMan43 suit without the classic hero state; setup and setupIron43 split
     * frames by this result.
     */
    private static boolean ironFrame43(Minecraft mc) {
        return mc.f_91074_ != null && !classicHero(mc) && ironMan43(mc.f_91074_);
    }

    /**
     * Fails and wipes shoulder state unless a level and local player exist, that player is
     * m_91288_, is a hero, and passes neither m_5803_ nor m_5833_; a new level or player, or
     * leaving THIRD_PERSON_BACK, also drops the flag.
     */
    private static boolean synchronizePerspective(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || mc.m_91288_() != mc.f_91074_ || !hero(mc)
                || mc.f_91074_.m_5803_() || mc.f_91074_.m_5833_()) {
            perspectiveLevel = null;
            perspectivePlayer = null;
            shoulderActive = false;
            reset();
            return false;
        }
        if (perspectiveLevel != mc.f_91073_ || perspectivePlayer != mc.f_91074_) {
            perspectiveLevel = mc.f_91073_;
            perspectivePlayer = mc.f_91074_;
            shoulderActive = false;
            reset();
        }
        if (mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK
                && shoulderActive) {
            shoulderActive = false;
            reset();
        }
        return true;
    }

    /**
     * LOW priority handler for frames that are not IronMan43 ones; setupIron43 handles the others
     * at NORMAL.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void setup(ViewportEvent.ComputeCameraAngles event) {
        if (!ironFrame43(Minecraft.m_91087_())) frame(event);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void setupIron43(ViewportEvent.ComputeCameraAngles event) {
        if (ironFrame43(Minecraft.m_91087_())) frame(event);
    }

    /**
     * Per frame: pivot, flight blend, ideal arm from clip(), a predicted shorter arm, damping
     * toward the target, a hard safety cap, an optional Hero46 offset, then angles and aim
     * steering.
     */
    private static void frame(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // Outside the shoulder view, any aim rotation is undone and the damper cleared, so the
        // next shoulder frame starts fresh.
        if (!synchronizePerspective(mc) || !shoulderActive
                || mc.f_91066_.m_92176_() != CameraType.THIRD_PERSON_BACK) {
            releaseAim(mc, event);
            reset();
            return;
        }

        LocalPlayer player = mc.f_91074_;
        float partial = (float) event.getPartialTick();
        // Real frame time for the springs keeps the damping fps independent.
        long nowNanos = System.nanoTime();
        // raw comes from Combo24Client; when it differs from plain beyond the 1e-6 threshold
        // another effect is moving the eyes, and the pivot then takes raw unsmoothed.
        Vec3 raw = Combo24Client.cameraEyes(player, partial);
        Vec3 plain = player.m_20299_(partial);
        boolean custom = raw.m_82557_(plain) > 1.0E-6;
        // Aim steering needs no eye override, a false m_20159_ and no cinematic camera.
        boolean steer = !custom && !player.m_20159_() && !cinematic(player);
        if (!steer) releaseAim(mc, event);
        // The part other handlers added to the event angles beyond the player's own rotation; it
        // is added back on top of the shoulder angles.
        float shakeYaw = event.getYaw() - player.m_5675_(partial);
        float shakePitch = event.getPitch() - player.m_5686_(partial);
        // While aiming, the player's rotation is aim() output plus mouse input, so subtracting the
        // last aim angles leaves the input; e.g. aimYaw 10 and player yaw now 13 turn viewYaw by
        // 3.
        if (aimOn) {
            viewYaw += Mth.m_14177_(player.m_146908_() - aimYaw);
            viewPitch = Mth.m_14036_(viewPitch + (player.m_146909_() - aimPitch), -90, 90);
        } else { viewYaw = player.m_5675_(partial); viewPitch = player.m_5686_(partial); }
        float yaw = viewYaw;
        float pitch = viewPitch;

        // Fresh after a level or player change, a reset, a gap over 0.5 s or a raw jump beyond the
        // 64.0 threshold; fresh frames get dt 0, so every ease() returns 0.
        boolean fresh = previousLevel != mc.f_91073_
                || previousPlayer != player || previousRaw == null
                || previousFrameNanos == 0L
                || nowNanos - previousFrameNanos > 500_000_000L
                || previousRaw.m_82557_(raw) > 64.0;
        double dt = fresh ? 0.0 : Mth.m_14008_(
                (nowNanos - previousFrameNanos) * 1.0E-9, 0.0, MAX_FRAME_SECONDS);

        double eyeHeight = player.m_20192_();
        double feetY = plain.f_82480_ - eyeHeight;
        Vec3 pivot;
        // Eye overrides, fresh frames and unset state reseed the smoothing and use raw directly.
        if (custom || fresh || Double.isNaN(smoothFeetY) || Double.isNaN(smoothEyeHeight)) {
            smoothFeetY = feetY;
            smoothEyeHeight = eyeHeight;
            pivot = raw;
        } else {
            smoothEyeHeight += (eyeHeight - smoothEyeHeight) * ease(dt, EYE_SECONDS);
            double verticalSpeed = Math.abs(player.m_20184_().f_82480_);
            // rigidCap fades smoothing with vertical speed; on ground at 0.15, smoothstep gives
            // 0.5, so smoothFeetY keeps half the lag.
            double rigidCap = player.m_20096_()
                    ? 1.0 - smoothstep(STEP_GROUND_SOFT, STEP_GROUND_RIGID, verticalSpeed)
                    : 1.0 - smoothstep(STEP_SOFT, STEP_RIGID, verticalSpeed);
            double follow = smoothFeetY + (feetY - smoothFeetY)
                    * ease(dt, STEP_SECONDS);
            if (feetY < follow) follow = feetY;      // keep every drop immediately
            // After the drop rule follow is never above feetY, so the clamp only bounds the
            // trailing; a 1.0 block rise leaves it at most 0.6 below.
            follow = Mth.m_14008_(follow, feetY - STEP_MAX, feetY + STEP_MAX);
            smoothFeetY = feetY + (follow - feetY) * rigidCap;
            qaMaxFeetLag = Math.max(qaMaxFeetLag, Math.abs(smoothFeetY - feetY));
            // Horizontal position stays live; only the height is smoothed.
            pivot = new Vec3(plain.f_82479_, smoothFeetY + smoothEyeHeight, plain.f_82481_);
        }

        // Flight zoom targets from IronMan43 or Hero46 shoulderZoom(): zoom, boost, then an optional offset.
        boolean ironFly = ironFrame43(mc);
        // A null array, from a missing class or failed call, counts as zero zoom and boost and
        // gives the ground framing.
        float[] fz = ironFly ? ironZoom() : heroZoom46();
        double zt = fz == null ? 0 : fz[0], bt = fz == null ? 0 : fz[1];
        // Fresh frames snap to the targets; otherwise zoom eases up over 0.45 s and down over 0.60
        // s, boost up over 0.35 s and down over 0.80 s.
        if (fresh) { flyZoom = zt; flyBoost = bt; } else {
            // separate rates for rising and falling zoom and boost
            flyZoom += (zt - flyZoom) * ease(dt, zt > flyZoom ? 0.45 : 0.60);
            flyBoost += (bt - flyBoost) * ease(dt, bt > flyBoost ? 0.35 : 0.80);
        }
        // IronMan43 frames take the FLY_ and BOOST_ set, others the HERO_ set.
        double flyLen = ironFly ? FLY_DISTANCE : HERO_FLY_DISTANCE;
        double flySide = ironFly ? FLY_SHOULDER : HERO_FLY_SHOULDER;
        double flyLift = ironFly ? FLY_LIFT : HERO_FLY_LIFT;
        double boostLen = ironFly ? BOOST_DISTANCE : HERO_BOOST_DISTANCE;
        double boostLift = ironFly ? BOOST_LIFT : HERO_BOOST_LIFT;
        // Blend toward the flight framing, with the boost added on top.
        // At rest (zt 0, bt 0) this collapses to the ground framing.
        armLen = DISTANCE + (flyLen - DISTANCE) * flyZoom + boostLen * flyBoost;
        armSide = SHOULDER + (flySide - SHOULDER) * flyZoom;
        armLift = LIFT + (flyLift - LIFT) * flyZoom + boostLift * flyBoost;
        qaArmLength = armLen;
        // Smoothed turn rates feed the prediction below.
        if (fresh || dt <= 0.0) { yawRate = 0.0; pitchRate = 0.0; }
        else {
            // Rates ease over 0.05 s; the yaw difference goes through m_14177_, pitch, held within
            // ±90, does not.
            double rk = ease(dt, 0.05);
            yawRate += (Mth.m_14177_(yaw - previousYaw) / dt - yawRate) * rk;
            pitchRate += ((pitch - previousPitch) / dt - pitchRate) * rk;
        }
        Vec3 look = Vec3.m_82498_(pitch, yaw);
        // full is the unclipped arm length, dir its unit direction, and hard how far a
        // CAMERA_RADIUS box travels along it before blocks.
        Vec3 offset = armOffset(yaw, pitch);
        double full = offset.m_82553_();
        Vec3 dir = offset.m_82490_(1.0 / full);
        double hard = clip(mc, pivot, dir, full, CAMERA_RADIUS);
        double target = hard;

        // Prediction moves the pivot by velocity times 2.4, capped at 1 block, and turns the view
        // by rate times 0.12 s, capped at 40 degrees; 200 deg/s gives 24. Only a clear or
        // near-zero move lets the future clipped arm shorten the target.
        if (!fresh && !custom) {
            Vec3 stride = player.m_20184_().m_82490_(240 / 100.0);
            if (stride.m_82553_() > PREDICT_MAX_MOVE) stride = stride.m_82541_().m_82490_(PREDICT_MAX_MOVE);
            Vec3 future = pivot.m_82549_(stride);
            boolean known = stride.m_82556_() < 1.0E-6 || clear(mc, pivot, future);
            if (known) {
                float fy = yaw + (float) Mth.m_14008_(yawRate * PREDICT_SECONDS, -PREDICT_MAX_TURN, PREDICT_MAX_TURN);
                float fp = Mth.m_14036_(pitch + (float) Mth.m_14008_(pitchRate * PREDICT_SECONDS, -PREDICT_MAX_TURN, PREDICT_MAX_TURN), -90, 90);
                Vec3 fo = armOffset(fy, fp);
                double fl = fo.m_82553_();
                double ahead = clip(mc, future, fo.m_82490_(1.0 / fl), fl, CAMERA_RADIUS);
                if (ahead < target) { target = ahead; qaPredicted++; }
            }
        }

        // Shorter targets are chased over IN_SECONDS and restart the hold; longer ones wait out
        // the hold, then ease over OUT_SECONDS, or over ENTER_SECONDS with no hold while entering.
        // At 60 fps one frame closes about 26% of a pull-in gap.
        if (fresh) { armDistance = entering ? Math.min(ENTER_FROM, target) : target; holdOut = 0.0; }
        else if (target < armDistance - 0.002) {
            armDistance += (target - armDistance) * ease(dt, IN_SECONDS); holdOut = OUT_HOLD_SECONDS; entering = false;
        } else if (target > armDistance + 0.002) {
            if (entering) armDistance += (target - armDistance) * ease(dt, ENTER_SECONDS);
            else if (holdOut > 0) holdOut -= dt;
            else armDistance += (target - armDistance) * ease(dt, OUT_SECONDS);
        } else entering = false;

        // The thinner clip is a hard limit: an arm left beyond it by damping is cut there at once
        // and the cut is counted.
        double safe = clip(mc, pivot, dir, full, SAFETY_RADIUS);
        boolean cut = armDistance > safe + 0.0001;
        if (cut) armDistance = safe;
        Vec3 lens = pivot.m_82549_(dir.m_82490_(armDistance));
        Vec3 shown = lens;
        // Hero46 framing offset fz[2..4], clipped like the arm.
        // A zero offset fails the length check and leaves the lens unchanged.
        if (!ironFly && fz != null && fz.length >= 5) {
            Vec3 off = new Vec3(fz[2], fz[3], fz[4]); double ol = off.m_82553_();
            if (ol > 1.0e-4 && Double.isFinite(ol)) {
                double free = clip(mc, lens, off.m_82490_(1.0 / ol), ol, CAMERA_RADIUS);
                // The offset is scaled to its free clip length, so a wall leaving 0.3 free along a
                // 0.5 offset moves the shown point only 0.3.
                shown = lens.m_82549_(off.m_82490_(Math.max(0, Math.min(free, ol)) / ol));
            }
        }
        qaShownOffset = shown.m_82554_(lens);
        // Shake is added after the shoulder angles, with pitch held within ±90.
        float camYaw = yaw + shakeYaw;
        float camPitch = Mth.m_14036_(pitch + shakePitch, -90, 90);
        // The camera is placed at shown, but aim() and stats() use lens, so the Hero46 offset does
        // not move the aim ray.
        event.getCamera().m_90581_(shown);
        event.getCamera().m_90572_(camYaw, camPitch);
        event.setYaw(camYaw); event.setPitch(camPitch);
        if (steer) aim(mc, player, lens, look, plain, yaw, pitch);

        // Stored last so the next frame's fresh test, dt and turn rates compare against this
        // frame.
        previousLevel = mc.f_91073_; previousPlayer = player; previousRaw = raw;
        previousFrameNanos = nowNanos; previousYaw = yaw; previousPitch = pitch;
        stats(mc, lens, full, target, pivot.f_82480_, raw.f_82480_, cut);
    }

    // Arm back along the view by armLen, out to the shoulder by armSide, up by armLift.
    private static Vec3 armOffset(float yaw, float pitch) {
        // right is horizontal and depends only on yaw, so the shoulder shift stays level when
        // looking up or down.
        Vec3 look = Vec3.m_82498_(pitch, yaw);
        float r = yaw * ((float) Math.PI / 180F);
        Vec3 right = new Vec3(-Mth.m_14089_(r), 0, -Mth.m_14031_(r));
        return look.m_82490_(-armLen).m_82549_(right.m_82490_(armSide)).m_82520_(0, armLift, 0);
    }

    /**
     * Casts from the camera along the view to the first block within AIM_RANGE, scans entities in
     * AIM_STEP slices from the start, takes the nearest hit in the first slice that has one, then
     * rotates the player toward that point.
     */
    private static void aim(Minecraft mc, LocalPlayer player, Vec3 lens, Vec3 look, Vec3 eyes, float yaw, float pitch) {
        // Projection of the eyes onto look from the lens, floored at 0, so the ray starts level
        // with the player and skips what lies between camera and player.
        double along = Math.max(0, eyes.m_82546_(lens).m_82526_(look));
        Vec3 start = lens.m_82549_(look.m_82490_(along));
        Vec3 end = start.m_82549_(look.m_82490_(AIM_RANGE));
        BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        Vec3 target = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        double reach = start.m_82554_(target);
        for (double s = 0; s < reach; s += AIM_STEP) {
            Vec3 a = start.m_82549_(look.m_82490_(s));
            Vec3 b = start.m_82549_(look.m_82490_(Math.min(reach, s + AIM_STEP)));
            Vec3 best = null; double bestD = Double.MAX_VALUE;
            // Each slice queries a box inflated by 2, and each entity box grows by m_6143_; boxes
            // already containing start are skipped.
            for (Entity e : mc.f_91073_.m_6249_(player, new AABB(a, b).m_82400_(2), candidate -> aimable(player, candidate))) {
                AABB box = e.m_20191_().m_82400_(e.m_6143_());
                if (box.m_82390_(start)) continue;
                Optional<Vec3> in = box.m_82371_(a, b);
                if (in.isPresent() && start.m_82557_(in.get()) < bestD) { bestD = start.m_82557_(in.get()); best = in.get(); }
            }
            if (best != null) { target = best; break; }
        }
        // Angles are taken from the eyes, and each axis is clamped to 35 degrees from the view;
        // toYaw 50 with yaw 0 gives ty 35.
        Vec3 d = target.m_82546_(eyes);
        float toYaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float toPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        float ty = yaw + Mth.m_14036_(Mth.m_14177_(toYaw - yaw), -AIM_MAX_TURN, AIM_MAX_TURN);
        float tp = Mth.m_14036_(pitch + Mth.m_14036_(toPitch - pitch, -AIM_MAX_TURN, AIM_MAX_TURN), -90, 90);
        player.m_146922_(ty); player.m_146926_(tp); aimYaw = ty; aimPitch = tp; aimOn = true; aimPlayer = player;
        qaAimFrames++;
        qaAimYawOff = Mth.m_14177_(ty - yaw);
        qaAimPitchOff = tp - pitch;
        qaAimDist = d.m_82553_();
        Vec3 ray = Vec3.m_82498_(tp, ty);
        // Distance from the target to the nearest point on the clamped ray from the eyes; zero
        // when no clamp applied.
        qaAimMiss = eyes.m_82549_(ray.m_82490_(Math.max(0, d.m_82526_(ray)))).m_82554_(target);
        qaAimX = target.f_82479_; qaAimY = target.f_82480_; qaAimZ = target.f_82481_;
    }

    /**
     * Excludes the player, entities failing the m_5833_ or m_6087_ checks, anything sharing the
     * player's m_20201_, and projectiles, traceable or ownable entities tied to the player.
     */
    private static boolean aimable(LocalPlayer player, Entity e) {
        if (e == player || e.m_5833_() || !e.m_6087_() || e.m_20201_() == player.m_20201_()) return false;
        if (e instanceof Projectile pr && pr.m_19749_() == player) return false;
        if (e instanceof TraceableEntity t && t.m_19749_() == player) return false;
        return !(e instanceof OwnableEntity o && o.m_269323_() == player);
    }

    /**
     * A missing mod counts as inactive; ClarkCamera45 has its own guard, so a LinkageError from it
     * leaves the other checks running.
     */
    private static boolean cinematic(LocalPlayer p) {
        try { if (ClarkCamera45.active()) return true; } catch (LinkageError ignored) {}
        try {
            return Combo24Client.cameraActive()
                    || Uplift37Camera.active()
                    || Finisher40Camera.active()
                    || Shazam42Camera.active()
                    || Ultimate26Client.active(p);
        } catch (LinkageError ignored) { return false; }
    }

    /**
     * Runs once per aim: the player's rotation minus the last aim angles is the mouse input since,
     * added to the view angles; e.g. viewYaw 90, aimYaw 100 and yaw 102 give 92, and the event yaw
     * shifts by the same change.
     */
    private static void releaseAim(Minecraft mc, ViewportEvent.ComputeCameraAngles event) {
        if (!aimOn) return; aimOn = false;
        // A different or missing player only clears the record and leaves rotation untouched.
        LocalPlayer p = mc.f_91074_; if (p == null || p != aimPlayer) { aimPlayer = null; return; }
        float oy = p.m_146908_(), op = p.m_146909_();
        float ny = viewYaw + Mth.m_14177_(oy - aimYaw), np = Mth.m_14036_(viewPitch + (op - aimPitch), -90, 90);
        p.m_146922_(ny); p.m_146926_(np);
        if (event != null) { event.setYaw(event.getYaw() + (ny - oy)); event.setPitch(Mth.m_14036_(event.getPitch() + (np - op), -90, 90)); }
        aimPlayer = null;
    }

    /**
     * Looks up IronFlightCam43.shoulderZoom once; any failure, including a result that is not a
     * float[], returns null.
     */
    private static float[] ironZoom() {
        if (!ironZoomLooked43) { ironZoomLooked43 = true;
            try { ironZoom43 = Class.forName("dev.brivilia.ironman43.flight.client.IronFlightCam43").getMethod("shoulderZoom"); }
            catch (Throwable t) { ironZoom43 = null; } }
        try { return ironZoom43 == null ? null : (float[]) ironZoom43.invoke(null); }
        catch (Throwable t) { return null; }
    }

    /**
     * Looks up FlightCam46.shoulderZoom once, with the same null on any failure.
     */
    private static float[] heroZoom46() {
        if (!heroZoomLooked46) { heroZoomLooked46 = true;
            try { heroZoom46 = Class.forName("dev.brivilia.anim39.FlightCam46").getMethod("shoulderZoom"); }
            catch (Throwable t) { heroZoom46 = null; } }
        try { return heroZoom46 == null ? null : (float[]) heroZoom46.invoke(null); }
        catch (Throwable t) { return null; }
    }

    /**
     * Fraction of the gap an exponential spring closes in dt; dt 0.1 with 0.1 s gives about 0.63,
     * and dt 0 gives 0.
     */
    private static double ease(double dt, double seconds) {
        return dt <= 0.0 ? 0.0 : 1.0 - Math.exp(-dt / seconds);
    }
    /**
     * Clamped cubic rising from 0 at a to 1 at b.
     */
    private static double smoothstep(double a, double b, double x) {
        double t = Mth.m_14008_((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
    /**
     * Makes the next frame fresh and clears damper and stats history; flight blend, aim state and
     * qa counters are kept.
     */
    private static void reset() {
        previousLevel = null; previousPlayer = null; previousRaw = null; previousFrameNanos = 0;
        armDistance = 0; holdOut = 0; entering = false;
        smoothFeetY = Double.NaN; smoothEyeHeight = Double.NaN;
        yawRate = 0; pitchRate = 0;
        qaLastArm = Double.NaN; qaLastPivotY = Double.NaN; qaLastRawY = Double.NaN; qaSwingFrom = Double.NaN; qaLastDir = 0;
    }

    /**
     * Casts eight parallel rays from the corners of a cube of half-size radius and returns the
     * shortest free distance less CLIP_MARGIN, floored at 0; a hit at 1.0 on a 2.4 arm gives 0.94.
     * Lengths under 0.001 return 0.
     */
    private static double clip(Minecraft mc, Vec3 start, Vec3 dir, double length, double radius) {
        if (length < 0.001) return 0; Vec3 end = start.m_82549_(dir.m_82490_(length)); double free = length;
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3((i & 1) == 0 ? -radius : radius, (i & 2) == 0 ? -radius : radius, (i & 4) == 0 ? -radius : radius);
            Vec3 from = start.m_82549_(corner);
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, end.m_82549_(corner), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS) free = Math.min(free, Math.max(0, from.m_82554_(hit.m_82450_()) - CLIP_MARGIN));
        }
        return free;
    }
    /**
     * Uses COLLIDER shapes, unlike the VISUAL shapes in clip() and OUTLINE in aim().
     */
    private static boolean clear(Minecraft mc, Vec3 from, Vec3 to) {
        return mc.f_91073_.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Last-frame history is kept, so the next stats() still compares against the prior frame.
     */
    public static void qaReset() { qaFrames = 0; qaMaxArmDrop = 0; qaMaxArmRise = 0; qaMaxPivotStep = 0; qaMaxRawStep = 0; qaCuts = 0; qaInside = 0; qaReversals = 0; qaPredicted = 0; qaMaxLag = 0; qaMaxFeetLag = 0; }
    /**
     * Records this frame and running maxima: pivot lag behind raw eye height, cuts, and frames
     * where the lens block passes m_60804_.
     */
    private static void stats(Minecraft mc, Vec3 lens, double full, double target, double pivotY, double rawY, boolean cut) {
        qaFrames++; qaArm = armDistance; qaTarget = target; qaFull = full; qaPivotY = pivotY; qaRawEyeY = rawY;
        qaMaxLag = Math.max(qaMaxLag, Math.abs(pivotY - rawY)); if (cut) qaCuts++;
        BlockPos at = BlockPos.m_274446_(lens);
        if (mc.f_91073_.m_8055_(at).m_60804_(mc.f_91073_, at)) qaInside++;
        if (!Double.isNaN(qaLastArm)) {
            double d = armDistance - qaLastArm; qaMaxArmDrop = Math.max(qaMaxArmDrop, -d); qaMaxArmRise = Math.max(qaMaxArmRise, d);
            // Moves within 1e-4 carry no direction; an arm falling 2.0 to 1.5 then rising counts
            // one reversal, since that swing covered 0.5.
            int dirNow = d > 1.0E-4 ? 1 : d < -1.0E-4 ? -1 : 0;
            if (dirNow != 0) {
                if (qaLastDir != 0 && dirNow != qaLastDir) {
                    if (!Double.isNaN(qaSwingFrom) && Math.abs(qaLastArm - qaSwingFrom) > 0.05) qaReversals++;
                    qaSwingFrom = qaLastArm;
                } else if (Double.isNaN(qaSwingFrom)) qaSwingFrom = qaLastArm;
                qaLastDir = dirNow;
            }
        }
        if (!Double.isNaN(qaLastPivotY)) qaMaxPivotStep = Math.max(qaMaxPivotStep, Math.abs(pivotY - qaLastPivotY));
        if (!Double.isNaN(qaLastRawY)) qaMaxRawStep = Math.max(qaMaxRawStep, Math.abs(rawY - qaLastRawY));
        qaLastArm = armDistance; qaLastPivotY = pivotY; qaLastRawY = rawY;
    }
}
