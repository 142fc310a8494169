package dev.brivilia.shazam42.client;

import dev.brivilia.client.ShoulderCamera;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Ult;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Over-the-shoulder lift camera, client-only, built on the third-person shoulder-cam:
 * while Shazam is carrying a hostage we detach the camera behind-and-above him, lead with
 * the carried thing, and let the lift pull it closer (never through walls). When the lift
 * ends he lowers it and "hands it back": a short ease back to the player's normal camera,
 * then the camera is fully returned.
 *
 * Re-raise-safe: {@link #reset()} from cleanup, and {@link #restore} runs if the player
 * leaves the level mid-shot.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Camera {
    private Shazam42Camera() {}

    private static final int IDLE = 0, ACTIVE = 1, HANDBACK = 2;
    private static int state = IDLE;

    private static CameraType savedType;
    private static boolean savedShoulder;
    private static boolean detached;

    /** 0 = base camera, 1 = full shot. Eased; doubles as the hand-back driver. */
    private static double blend;
    private static long lastNanos;
    // eased camera position of the current shot (null = snap to the next target)
    private static Vec3 cam;
    private static float yaw, pitch;
    private static int handTicks;

    // ---- chrome counters (introspection-driven) ----
    public static int begins, handbacks, frames, pulledIn;
    public static String lastShot = "";

    public static boolean active() { return state != IDLE; }

    /** Full drop — e.g. level exit. */
    static void reset() {
        // Restores only an active or handing-back shot; an IDLE reset just clears the fields.
        if (state != IDLE) restore(Minecraft.m_91087_());
        state = IDLE; cam = null; blend = 0;
    }

    static void tick(Minecraft mc) {
        LocalPlayer p = mc.f_91074_;
        if (p == null || mc.f_91073_ == null) { reset(); return; }

        Shazam42.St st = Shazam42.state(p);
        Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
        // Only lift phases 1 to 4 count as lifting.
        boolean lifting = st != null && st.lifting && r != null
            && r.liftPhase >= 1 && r.liftPhase < 5;
        // ultimate: whole-body carry, read from the phase timeline (never gameplay).
        boolean ulting = st != null && st.ulting && r != null && r.ultPhase >= 1
            && (r.ultPhase < 9 || mc.f_91073_.m_46467_() - r.ultPhaseAt < 24.0);
        lifting |= ulting;
        // the ultimate's handback is fast; the normal one takes its time
        if (ulting) ultHand = true;
        else if (state == IDLE) ultHand = false;
        // cinematic cut-in: hide the HUD for the action (restored on handback/reset).
        if (ulting && state != IDLE) {
            if (hideGui == null) hideGui = mc.f_91066_.f_92062_;
            mc.f_91066_.f_92062_ = true;
            mc.m_91300_().m_94919_(); // clears pending toasts
        }
        // Begins only while the camera entity is the player itself.
        if (state == IDLE && lifting && mc.m_91288_() == p) {
            begin(mc, ulting);
        } else if (state == ACTIVE && (!lifting || mc.m_91288_() != p)) {
            state = HANDBACK; handTicks = 0; handbacks++;
        } else if (state == HANDBACK) {
            // Re-grabbing keeps the current blend, so the shot eases back up from wherever the
            // hand-back had reached.
            if (lifting) {
                // lift resumed — re-grab
                state = ACTIVE;
            } else if (++handTicks > (ultHand ? 8 : 16)) {
                restore(mc); state = IDLE; cam = null;
            }
        }
    }

    static void begin(Minecraft mc) { begin(mc, false); }
    static void begin(Minecraft mc, boolean cutIn) {
        // Saved only once (null check), so a repeated begin can't overwrite the original HUD flag
        // with true.
        if (cutIn && hideGui == null) { hideGui = mc.f_91066_.f_92062_; mc.f_91066_.f_92062_ = true; }
        savedType = mc.f_91066_.m_92176_();
        savedShoulder = ShoulderCamera.isShoulderActive();
        detached = false;
        // Only a saved type that passes m_90612_ is switched and marked detached. Otherwise
        // restore() leaves the camera type alone.
        if (savedType.m_90612_()) {
            // default back position = third-person-back
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            detached = true;
        }
        state = ACTIVE;
        // A cut-in starts fully blended, a hard cut with no ease-in.
        blend = cutIn ? 1.0 : 0;
        lastNanos = 0; cam = null;
        begins++;
    }

    static void restore(Minecraft mc) {
        if (hideGui != null) { mc.f_91066_.f_92062_ = hideGui; hideGui = null; }
        if (detached && savedType != null) {
            mc.f_91066_.m_92157_(savedType);
            // shoulder state changed while we owned the camera — put it back how it was
            if (ShoulderCamera.isShoulderActive() != savedShoulder
                && savedType == CameraType.THIRD_PERSON_BACK) {
                ShoulderCamera.cyclePerspective(mc);
            }
        }
        // Clearing savedType makes a second restore() a no-op apart from the HUD check.
        detached = false; savedType = null;
    }

    // ====================================================================================
    // Cinematic layer — a distance-weighted shake, a fading FOV punch on impacts, and
    // straight cuts between shots. Real time only; every value decays to zero.
    // ====================================================================================

    // FOV kick from punchIn — decays linearly over 150ms
    static boolean ultCamera;
    private static float fovKick;
    private static long fovKickNanos;
    private static boolean ultHand;
    private static Boolean hideGui;
    // ult-5 framing, frozen while that shot holds
    private static Vec3 shot5;

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov e) {
        if (state != IDLE && ultCamera) {
            // decaying kick (linear 6°→0 over 150ms) + blend-drive
            double kick = 0;
            if (fovKick > 0) {
                double age = (System.nanoTime() - fovKickNanos) / 1e9;
                // Linear fade: halfway through (75 ms) a 6° kick is 3°.
                kick = age < 0.15 ? fovKick * (1 - age / 0.15) : 0;
                if (age >= 0.15) fovKick = 0;
            }
            double b = smooth(blend);
            // At b = 1 the FOV is pinned to 60 minus the kick; at b = 0 it is left as computed.
            e.setFOV(e.getFOV() + (60 - kick - e.getFOV()) * b);
            return;
        }
        float k = Shazam42Impact.fovPunch;
        if (k > 0.0005f) {
            e.setFOV(e.getFOV() * (1 - k));
            long now = System.nanoTime();
            // Same capped dt as the shake. The punch decays with a 0.11 s time constant.
            double dt = fovNanos == 0 ? 0.016 : Math.min(0.1, (now - fovNanos) / 1e9);
            fovNanos = now;
            Shazam42Impact.fovPunch = (float) (k * Math.exp(-dt / 0.11));
        } else {
            Shazam42Impact.fovPunch = 0;
            fovNanos = 0;
        }
    }
    private static long fovNanos;

    /** Camera shake, distance-weighted; takes the max with any shake already running,
     *  never adds up. */
    static void shake(float strength, Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        Camera c = mc.f_91063_.m_109153_();
        if (c == null) return;
        double d = c.m_90583_().m_82554_(at);
        // Full weight within 8 blocks, fading linearly to 0 at 48. For example, at 28 blocks k is
        // 0.5, so strength 1 gives 1.3.
        float k = (float) Mth.m_14008_(1 - (d - 8) / 40.0, 0, 1);
        // Max, not sum, so overlapping impacts never stack past the strongest one.
        shakeAmp = Math.max(shakeAmp, 2.6f * strength * k);
        Shazam42Storm.lastShake = shakeAmp; // exposed for introspection
    }

    // shared decaying shake envelope
    private static float shakeAmp;
    private static long shakeNanos;
    // shake offsets for this frame, folded into the final camera angles
    private static float shakeYaw, shakePitch;

    /**
     * LOWEST priority runs this after other handlers, so the shot overrides their angles and the
     * shake lands last.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles e) {
        // Zeroed every frame so a finished shake leaves no stale offset in apply().
        shakeYaw = 0; shakePitch = 0;
        if (shakeAmp > 0.01f) {
            long now = System.nanoTime();
            double dt = shakeNanos == 0 ? 0.016 : Math.min(0.1, (now - shakeNanos) / 1e9);
            shakeNanos = now;
            // Exponential decay with a 0.32 s time constant; after 0.32 s about 37% is left. dt is
            // capped at 0.1 so a long stall can't wipe the shake in one frame.
            shakeAmp *= (float) Math.exp(-dt / 0.32);
            // Driven by wall-clock seconds. The two different frequencies (53 and 47) keep yaw and
            // pitch from moving in lockstep.
            double s = now / 1e9;
            shakeYaw = shakeAmp * (float) Math.sin(s * 53);
            shakePitch = shakeAmp * 0.8f * (float) Math.cos(s * 47);
        } else {
            shakeAmp = 0; shakeNanos = 0;
        }
        // outside a shot only the shake offsets apply
        if (state == IDLE) {
            e.setYaw(e.getYaw() + shakeYaw);
            e.setPitch(e.getPitch() + shakePitch);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        Camera c = e.getCamera();
        // Returns without touching the angles, shake included, when the camera isn't following the
        // local player.
        if (p == null || mc.f_91073_ == null || c.m_90592_() != p) return;
        float partial = (float) e.getPartialTick();
        // Cleared every frame; only ult() sets it again, and fov() and apply() branch on it.
        ultCamera = false;

        long nanos = System.nanoTime();
        // The first frame after begin() assumes 0.05 s; later frames are capped at 0.1 s.
        double dt = lastNanos == 0 ? 0.05 : Math.min(0.1, (nanos - lastNanos) / 1e9);
        lastNanos = nanos;
        double target = state == ACTIVE ? 1 : 0;
        // lift open ~4/s; hand-back ~3.2/s, or 7.5/s for the ultimate's fast handback.
        double rate = state == ACTIVE ? 4.0 : (ultHand ? 7.5 : 3.2);
        // Frame-rate independent approach. At rate 4 and dt 0.05 it closes about 18% of the
        // remaining gap.
        blend += (target - blend) * (1 - Math.exp(-dt * rate));
        // Snaps the tail to 0. The hand-back itself is ended by the tick count in tick(), not by
        // blend.
        if (state == HANDBACK && blend < 0.01) blend = 0;

        Shazam42Client.Remote r = Shazam42Client.remote(p.m_19879_());
        Shazam42.St st = Shazam42.state(p);
        // Ultimate whole-body shots by ult-phase. Switching shots is an instant
        // cut: the spring's refs hard-reset via snapNext.
        if (r != null && st != null && st.ulting && r.ultPhase != 0) {
            ult(mc, p, c, e, r, partial, dt);
            return;
        }
        Vec3 hero = p.m_20318_(partial).m_82520_(0, p.m_20206_() * 0.6, 0);
        Entity t = r == null ? null : mc.f_91073_.m_6815_(r.liftTarget);
        Vec3 tc = t == null
            ? hero.m_82549_(p.m_20154_().m_82490_(2))
            : t.m_20318_(partial).m_82520_(0, t.m_20206_() * 0.5, 0);
        // Clamped to at least 1 so the size terms only ever widen the framing.
        float size = r == null ? 1 : Math.max(1, r.liftSize);
        int phase = r == null ? 0 : r.liftPhase;
        // the pose's captured heading, never live player yaw — a camera whip mid-pose
        // must not swing a locked shot's axis
        double fyaw = r == null ? (double) p.m_146908_() : r.liftYaw;
        // Horizontal heading from yaw in degrees (0.017453292 is π/180). Yaw 0 gives (0,0,1), yaw
        // 90 gives (-1,0,0).
        Vec3 fwd = new Vec3(
            -Mth.m_14031_((float) fyaw * 0.017453292f), 0,
            Mth.m_14089_((float) fyaw * 0.017453292f));
        // fwd turned 90° in the horizontal plane.
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);

        Vec3 want, look;
        String shot;
        if (phase == 1) {
            // CHASE: over-the-shoulder trail, slightly high
            Vec3 d = tc.m_82546_(hero);
            Vec3 h = new Vec3(d.f_82479_, 0, d.f_82481_);
            // When the target is straight above or below, fall back to the captured heading to
            // avoid normalising a zero vector.
            h = h.m_82556_() < 1e-4 ? fwd : h.m_82541_();
            want = hero.m_82546_(h.m_82490_(3.4)).m_82520_(0, 1.3, 0);
            look = hero.m_82549_(tc).m_82490_(0.5);
            shot = "chase";
        } else if (phase == 4) {
            // SUMMON: slightly low angle out ahead on the heading, looking back at the target
            Vec3 mid = tc;
            want = mid.m_82549_(fwd.m_82490_(4.2 + 2 * size)).m_82549_(right.m_82490_(2)).m_82520_(0, -0.5, 0);
            look = mid.m_82520_(0, 1.3 + 0.3 * size, 0);
            shot = "summon";
        } else {
            // LIFT HOLD + SETDOWN: the money shot — wide three-quarter, hero AND target framed
            Vec3 mid = hero.m_82549_(tc).m_82490_(0.5);
            want = mid.m_82549_(right.m_82490_(2.6 + 1.4 * size)).m_82549_(fwd.m_82490_(1.6))
                .m_82520_(0, 0.5 + 0.4 * size, 0);
            look = mid.m_82520_(0, 0.2, 0);
            shot = phase == 3 ? "lift" : "hug";
        }
        apply(mc, p, c, e, want, look, dt, 5.0, shot);
    }

    private static String lastUltShot = "";
    private static float dutch, dutchWant; // eased Dutch-tilt
    private static long slowNanos;         // until then, the punch decays slower
    // ult-5 look point, frozen together with shot5
    private static Vec3 shot5Look;

    /** Hard-cut the follow spring on the next frame. */
    static void snap() { snapNext = true; }
    /** Impact punch: FOV kick plus a push toward the look point; slowSeconds stretches
     *  its decay. */
    static void punchIn(float strength, float slowSeconds) {
        fovKick = 6f; fovKickNanos = System.nanoTime();
        punch = Math.max(punch, strength);
        if (slowSeconds > 0) slowNanos = Math.max(slowNanos,
            System.nanoTime() + (long) (slowSeconds * 1e9f));
    }
    private static boolean snapNext;
    private static float punch;

    /** Ultimate reel, timeline-driven (ticks since the phase change). */
    static void ult(Minecraft mc, LocalPlayer p,
                     Camera c,
                     ViewportEvent.ComputeCameraAngles e,
                     Shazam42Client.Remote r, float partial, double dt) {
        // Fractional game ticks since the current ult phase began.
        double t = (double) mc.f_91073_.m_46467_() + partial - r.ultPhaseAt;
        Vec3 feet = p.m_20318_(partial);
        Vec3 hero = feet.m_82520_(0, p.m_20206_() * 0.6, 0);
        Entity tg = mc.f_91073_.m_6815_(r.ultTarget);
        Vec3 tc = tg == null ? hero.m_82549_(p.m_20154_().m_82490_(3))
            : tg.m_20318_(partial).m_82520_(0, tg.m_20206_() * 0.55, 0);
        float size = Math.max(1, r.ultSize);
        double fyaw = r.ultYaw;
        Vec3 fwd = new Vec3(
            -Mth.m_14031_((float) fyaw * 0.017453292f), 0,
            Mth.m_14089_((float) fyaw * 0.017453292f));
        Vec3 right = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 mid = hero.m_82549_(tc).m_82490_(0.5);

        Vec3 want, look;
        double rate = 7.0;
        String shot;
        double th = tg == null ? 1.8 : tg.m_20206_(); // target body height (size scaling)
        Vec3 tFeet =
            tg == null ? tc.m_82492_(0, 1.0, 0) : tg.m_20318_(partial);
        Vec3 up = new Vec3(0, 1, 0);
        // A 3.6-tall target gives k = 2. Anything up to 1.8 tall keeps 1.
        double k = Math.max(1.0, th / 1.8);       // scale factor for big targets
        Vec3 d = fwd, side = right;
        ultCamera = true;
        switch (r.ultPhase) {
            case 2: // DRAG — side shot on the midpoint of rider and target
            case 4: { // CARRY — same side shot, framed on the base point, tilting up
                Vec3 tBase = r.ultPhase == 4
                    ? new Vec3(r.ultCx, r.ultBaseY, r.ultCz) : tFeet;
                Vec3 mid2 = new Vec3(
                    (feet.f_82479_ + tBase.f_82479_) * 0.5, (feet.f_82480_ + tBase.f_82480_) * 0.5,
                    (feet.f_82481_ + tBase.f_82481_) * 0.5);
                double gap = Math.sqrt((feet.f_82479_ - tBase.f_82479_) * (feet.f_82479_ - tBase.f_82479_)
                    + (feet.f_82481_ - tBase.f_82481_) * (feet.f_82481_ - tBase.f_82481_));
                double away = 4.5 * k;
                want = mid2.m_82549_(side.m_82490_(away)).m_82549_(up.m_82490_(1.2 * k));
                look = mid2.m_82549_(up.m_82490_(1.0 * k));
                if (r.ultPhase == 4) {
                    // tilt the look up to 15° over ticks 9–15
                    double tilt = Mth.m_14008_((t - 9) / 6.0, 0, 1);
                    // Raising the look by away·tan15° lifts the view by about 15° at full tilt.
                    look = look.m_82549_(up.m_82490_(away * Math.tan(Math.toRadians(15)) * smooth(tilt)));
                }
                shot = "ult-2"; rate = 12;
                break;
            }
            case 3: { // RAISE — close front shot on the rider
                Vec3 face = new Vec3(
                    -Mth.m_14031_(Shazam42Client.ultFaceYaw(p, r, partial) * 0.017453292f),
                    0, Mth.m_14089_(Shazam42Client.ultFaceYaw(p, r, partial) * 0.017453292f));
                want = feet.m_82549_(face.m_82490_(1.3)).m_82549_(up.m_82490_(1.4));
                look = feet.m_82549_(up.m_82490_(1.6));
                shot = "ult-1"; rate = 30;
                break;
            }
            case 5: { // LAUNCH — wide side profile, slightly below the apex
                Vec3 apex = new Vec3(
                    r.ultCx, r.ultSkyY + th * 0.5, r.ultCz);
                want = apex.m_82549_(side.m_82490_(11 * k)).m_82549_(up.m_82490_(-2));
                look = apex;
                shot = "ult-3"; rate = 40;
                break;
            }
            case 6: { // ORBIT-PUNCH — over the shoulder, swinging 15° around and pushing in on the fist
                // Swing and push-in complete over 61 ticks.
                double u = smooth(Mth.m_14008_(t / 61.0, 0, 1));
                Vec3 eye = feet.m_82520_(0, p.m_20206_() * 0.9, 0);
                Vec3 off = d.m_82490_(-2.8 * k).m_82549_(side.m_82490_(1.3 * k)).m_82549_(up.m_82490_(-0.2));
                double a = Math.toRadians(15) * u;
                // Rotates the offset about the vertical axis by up to 15°.
                double cs = Math.cos(a), sn = Math.sin(a);
                off = new Vec3(off.f_82479_ * cs - off.f_82481_ * sn, off.f_82480_,
                    off.f_82479_ * sn + off.f_82481_ * cs);
                Vec3 tChest = tFeet.m_82520_(0, th * 0.6, 0);
                Vec3 toT = new Vec3(
                    tChest.f_82479_ - feet.f_82479_, 0, tChest.f_82481_ - feet.f_82481_);
                Vec3 fist = feet.m_82520_(0, p.m_20206_() * 0.7, 0)
                    .m_82549_(toT.m_82556_() < 1e-4 ? Vec3.f_82478_
                        : toT.m_82541_().m_82490_(0.5));
                look = fist.m_82549_(tChest.m_82546_(fist).m_82490_(0.7));
                // Pushes the camera up to 0.5 along its line toward the look point.
                want = eye.m_82549_(off).m_82549_(look.m_82546_(eye.m_82549_(off)).m_82541_().m_82490_(0.5 * u));
                shot = "ult-4"; rate = 7;
                break;
            }
            case 7: // TORQUE-ON-TARGET: freeze the framing while the shot holds
            case 8: // SKY RELEASE: after 16 ticks cut to the ground wide
                // After 16 ticks phase 8 uses the same ground wide as the default branch.
                if (r.ultPhase == 8 && t >= 16) {
                    Vec3 g = new Vec3(
                        r.ultCx, r.ultGroundY, r.ultCz);
                    want = g.m_82549_(side.m_82490_(9 * k)).m_82549_(up.m_82490_(2.5 * k));
                    look = g.m_82549_(up.m_82490_(1.0)); // the big wide
                    shot = "ult-6"; rate = 40;
                    break;
                }
                // Recomputed only on entry to ult-5, because lastUltShot changes later in this
                // frame. The framing then stays frozen around that frame's feet.
                if (!"ult-5".equals(lastUltShot) || shot5 == null || shot5Look == null) {
                    Vec3 w = feet;
                    boolean flat = tg == null || Shazam42Ult.supine(tg);
                    // For example, k = 2 gives 4.9 for a flat target and 4.8 for an upright one.
                    double dist = flat ? 3.2 + 1.7 * (k - 1.0) : 4.5 + 0.3 * (k - 1.0);
                    boolean bigFlat = flat && k > 1.2;
                    shot5 = w.m_82549_(side.m_82490_(dist)).m_82549_(up.m_82490_(bigFlat ? dist * 0.6 : 1.1));
                    shot5Look = !flat ? w.m_82549_(up.m_82490_(1.3))
                        .m_82549_(d.m_82490_(0.35)) // a 3/4 for an upright target
                        : bigFlat ? w.m_82549_(up.m_82490_(0.9)).m_82549_(side.m_82490_(1.0)) // big flat target: side-on
                        : w.m_82549_(up.m_82490_(1.4));
                }
                want = shot5; look = shot5Look;
                shot = "ult-5"; rate = 40;
                break;
            default: { // ground wide
                Vec3 g = new Vec3(
                    r.ultCx, r.ultGroundY, r.ultCz);
                want = g.m_82549_(side.m_82490_(9 * k)).m_82549_(up.m_82490_(2.5 * k));
                look = g.m_82549_(up.m_82490_(1.0));
                shot = "ult-6"; rate = 40;
                break;
            }
        }
        // push the camera out of terrain, away from the look point, then up
        want = clearOut(mc, look, want);
        // A shot change forces a hard cut on the next apply().
        if (!shot.equals(lastUltShot)) {
            lastUltShot = shot;
            snapNext = true; // springs hard-reset; only roll eases
        }
        dutch += (dutchWant - dutch) * (float) (1 - Math.exp(-dt * 8.0));
        // Must be set again each frame to hold a tilt; otherwise dutch eases back to 0.
        dutchWant = 0; // reset after use
        apply(mc, p, c, e, want, look, dt, rate, shot);
    }

    // fog distance scale for big targets, updated by stormSky()
    private static double stormK = 1;

    /** Whether the storm sky is on screen during the ultimate shot; also updates stormK. */
    static boolean stormSky() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer pp = mc.f_91074_;
        if (pp == null || mc.f_91073_ == null) return false;
        if (state == IDLE) return false; // only during a shot
        Shazam42Client.Remote rr = Shazam42Client.remote(pp.m_19879_());
        Shazam42.St sst = Shazam42.state(pp);
        if (rr != null && sst != null && sst.ulting
            && Shazam42Storm.inSky(pp.m_19879_())) {
            Entity te = mc.f_91073_.m_6815_(rr.ultTarget);
            // A 3.6-tall target doubles the terrain fog to 24–112.
            stormK = te == null ? 1.0 : Math.max(1.0, te.m_20206_() / 1.8);
            return true;
        }
        return false;
    }

    /** Storm-grey fog colour while the storm sky is on screen. */
    @SubscribeEvent
    public static void stormFogColor(ViewportEvent.ComputeFogColor e) {
        if (stormSky()) { e.setRed(0.15686275f); e.setGreen(0.17254902f); e.setBlue(0.20392157f); }
    }
    // probes of the sky-crossing treatment (introspection)
    public static int stormFogFrames;
    @SubscribeEvent
    public static void stormFog(ViewportEvent.RenderFog e) {
        // sky fog closes right in; terrain fog scales with the target's size
        if (stormSky()) {
            if (e.getMode() == FogRenderer.FogMode.FOG_SKY) {
                e.setNearPlaneDistance(0); e.setFarPlaneDistance(2);
            } else {
                e.setNearPlaneDistance((float) (12.0 * stormK));
                e.setFarPlaneDistance((float) (56.0 * stormK));
            }
            // Cancelling the event is what makes the near and far values take effect.
            e.setCanceled(true);
            stormFogFrames++;
        }
    }

    /** Move the camera point out of solid blocks. */
    static Vec3 clearOut(Minecraft mc,
            Vec3 look, Vec3 want) {
        if (mc.f_91073_ == null) return want;
        Vec3 dir = want.m_82546_(look);
        double len = dir.m_82553_();
        // A zero-length offset falls back to pushing straight up.
        Vec3 n = len < 1e-4
            ? new Vec3(0, 1, 0) : dir.m_82490_(1.0 / len);
        Vec3 p = want;
        // outward first (keeps heading), then straight up — first clear point only
        for (int i = 0; i < 24 && blocked(mc, p); i++) p = p.m_82549_(n.m_82490_(0.5));
        for (int i = 0; i < 12 && blocked(mc, p); i++) p = p.m_82520_(0, 0.5, 0);
        return p;
    }

    static boolean blocked(Minecraft mc, Vec3 p) {
        BlockPos bp = BlockPos.m_274446_(p);
        return !mc.f_91073_.m_8055_(bp).m_60812_(mc.f_91073_, bp).m_83281_();
    }

    /** Framing point for two bodies: out along dir, far enough to fit both. */
    static Vec3 framed(Vec3 aFeet, double ah,
                       Vec3 bFeet, double bh,
                       Vec3 dir, double minD) {
        Vec3 mid = frameMid(aFeet, ah, bFeet, bh);
        // fit by separation and height, clamped to [minD, 18]
        Vec3 a = aFeet.m_82520_(0, ah * 0.5, 0), b = bFeet.m_82520_(0, bh * 0.5, 0);
        double sep = a.m_82554_(b), tall = Math.max(ah, bh) + Math.abs(a.f_82480_ - b.f_82480_);
        // For two 1.8-tall bodies 4 apart at one height, tall gives 2.85 and sep gives 5.6, so the
        // distance is 5.6.
        double fit = Math.max(tall * 1.25 + 0.6, sep * 1.05 + 1.4);
        double d = Mth.m_14008_(fit, minD, 18.0);
        Vec3 n = dir.m_82556_() < 1e-6
            ? new Vec3(1, 0, 0) : dir.m_82541_();
        return mid.m_82549_(n.m_82490_(d));
    }

    static Vec3 frameMid(Vec3 aFeet, double ah, Vec3 bFeet, double bh) {
        return aFeet.m_82520_(0, ah * 0.5, 0).m_82549_(bFeet.m_82520_(0, bh * 0.5, 0)).m_82490_(0.5);
    }

    /** Smoothstep over the blend so open/hand-back share one eased curve. */
    static double smooth(double v) {
        v = Math.max(0, Math.min(1, v));
        // Smoothstep: 0.25 maps to 0.156, 0.5 to 0.5, and the ends stay fixed.
        return v * v * (3 - 2 * v);
    }

    /** Pull-in + ease toward want/look, write the camera. Shared spring — both shot tables
     *  use identical dt/k math. */
    static void apply(Minecraft mc, LocalPlayer p, Camera c,
                       ViewportEvent.ComputeCameraAngles e,
                       Vec3 want, Vec3 look,
                       double dt, double rate, String shot) {
        float partial = (float) e.getPartialTick();

        // pull-in: never place the camera behind a wall
        BlockHitResult hit = ultCamera ? null : mc.f_91073_.m_45547_(new ClipContext(look, want,
            ClipContext.Block.VISUAL,
            ClipContext.Fluid.NONE, p));
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) {
            Vec3 dir = want.m_82546_(look);
            double len = dir.m_82553_();
            // The camera stops 0.35 short of the hit but never closer than 0.5. A hit 2 from the
            // look point gives 1.65.
            double keep = Math.max(0.5, look.m_82554_(hit.m_82450_()) - 0.35);
            // The 0.001 floor avoids dividing by zero when want sits on look.
            want = look.m_82549_(dir.m_82490_(keep / Math.max(0.001, len)));
            pulledIn++;
        }

        // the look direction's angles aim the camera
        Vec3 dl = look.m_82546_(want);
        // 57.29… is 180/π. The −90 gives yaw 0 for a look along +Z, matching fwd.
        float wantYaw = (float) (Mth.m_14136_(dl.f_82481_, dl.f_82479_) * 57.2957763671875) - 90f;
        float wantPitch = (float) -(Mth.m_14136_(dl.f_82480_, Math.sqrt(dl.f_82479_ * dl.f_82479_ + dl.f_82481_ * dl.f_82481_)) * 57.2957763671875);

        // At punch 1 the camera moves 32% of the way toward the look point. It decays with a 0.6 s
        // time constant inside the slow window and 0.14 s outside it.
        if (punch > 0.002f && !ultCamera) {
            want = want.m_82549_(look.m_82546_(want).m_82490_(0.32 * punch));
            punch *= (float) Math.exp(-dt / (System.nanoTime() < slowNanos ? 0.6 : 0.14));
        }

        double k = 1 - Math.exp(-dt * rate);
        if (snapNext) { snapNext = false; cam = null; } // kill the follow-lag
        // first spring step after a cut: hard-reset the refs to the target so
        // the dt backlog can't carry a ghost toward the new place
        if (cam == null) { cam = want; yaw = wantYaw; pitch = wantPitch; }
        else {
            cam = cam.m_82549_(want.m_82546_(cam).m_82490_(k));
            // The wrapped difference lets yaw take the short way across ±180. Pitch needs no wrap.
            yaw += Mth.m_14177_(wantYaw - yaw) * (float) k;
            pitch += (wantPitch - pitch) * (float) k;
        }

        // blend 0 → keep the base camera position/angles exactly (no pop on either edge,
        // so the hand-back eases home to wherever the detached camera naturally sits).
        double b = smooth(blend);
        Vec3 base = c.m_90583_();
        // b = 0 leaves the base camera untouched and b = 1 is the full shot, so neither edge pops.
        Vec3 pos = base.m_82549_(cam.m_82546_(base).m_82490_(b));
        float outYaw = e.getYaw() + Mth.m_14177_(yaw - e.getYaw()) * (float) b;
        float outPitch = e.getPitch() + (pitch - e.getPitch()) * (float) b;

        c.m_90581_(pos);
        // shake and whip ride the final angles
        e.setYaw(outYaw + shakeYaw + Shazam42Cut.whipYaw(partial)); e.setPitch(outPitch + shakePitch);
        // Dutch tilt eases in with the shot
        e.setRoll(e.getRoll() * (float) (1 - b) + dutch * (float) b);
        lastShot = shot;
        frames++;
    }
}
