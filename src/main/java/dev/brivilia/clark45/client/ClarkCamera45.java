package dev.brivilia.clark45.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.brivilia.clark45.Clark45;
import dev.brivilia.client.ShoulderCamera;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Clark's {@code /45} camera — a small cinematographer.
 *
 * <p>While the player's {@link Clark45} phase wants it, each frame it plays a small SHOT LIST on
 * Clark's age and springs a free camera toward it: a computed position, a real look-at, collided
 * against blocks, and blended over the game-placed camera by {@code blend}.
 *
 * <p><b>Perspective:</b> from first person it detaches to third-person back for the take and puts
 * the original perspective back on hand-back. Feel: lag {@code 1−exp(−dt·RATE)},
 * blend {@code Δ=(target−blend)·(1−exp(−dt·k))}, {@code smooth=v²(3−2v)}.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ClarkCamera45 {

  private ClarkCamera45() {
  }

  // ─── take/hand-back state (mirrors what restore() must undo) ───────────────────────────────
  private static final int IDLE = 0, ACTIVE = 1, HANDBACK = 2;
  private static int state = IDLE;

  /** beat group we took the frame for — drives framing + the shot list: 1 = rip, 2 = spin. */
  private static int phase;

  // a first-person start detaches the real camera to third-person back — saved so we can put it back.
  private static CameraType savedType;
  private static boolean savedShoulder;
  private static boolean detached;
  /** GUI-hide toggled for a take, restored on hand-back (null = not currently hidden by us). */
  private static Boolean savedHideGui;

  // blend 0..1; + the frame-rate-independent camera lag integrator
  private static double blend;
  private static long lastNanos;
  private static Vec3 cam;
  private static float camYaw;
  private static float camPitch;
  private static float faceYaw;
  private static int handTicks;

  /** the shot currently being framed; its change may re-cut. */
  private static String lastShotName = "";

  /**
   * pending hard cut: the next frame re-seeds the spring onto the desired pose instead of springing
   * toward it. {@code true}=pending re-cut.
   */
  private static boolean snap;

  // ═══════════════════════════════════════════════════ OBJECTIVE OBSERVABLES ────────────────────
  public static int begins;               // takes started
  public static int handbacks;            // takes handed back (clean returns to IDLE)
  public static long frames;              // frames Clark actually drove the camera
  public static String lastShot = "";     // the shot dealt last
  public static float lastFlash;          // last rip-flash alpha
  public static long flashFrames;         // frames the flash overlay actually fired
  public static double lastDistance;      // shot-list "distance"

  public static boolean active() { return state != IDLE; }

  /**
   * Starts a take when the player's Clark phase wants the camera and the player is the camera
   * entity; hands the camera back once it no longer does.
   */
  static void tick(final Minecraft mc) {
    final LocalPlayer me = mc.f_91074_;
    // With no player or world there is nothing to frame: settings are restored without counting a
    // handback.
    if (me == null || mc.f_91073_ == null) {
      if (state != IDLE) {
        restore(mc);
        state = IDLE;
      }
      return;
    }
    final int want = Clark45.phase(me);
    final float age = Clark45.age(me, 0f);
    final boolean wants = want == 1
        ? (age < 61f)
        : (want == 2 && age < 37f);
    // A take starts only while the player is the camera entity. If that changes mid-take, the
    // camera is handed back.
    if (state == IDLE && wants && mc.m_91288_() == me) {
      begin(mc, me, want);
    } else if (state == ACTIVE && (!wants || mc.m_91288_() != me)) {
      restore(mc);
      state = IDLE;
      // Dropping the spring memory makes the next take seed fresh.
      cam = null;
      handbacks++;
    }
    // hide the HUD whenever a take is live; reasserted every tick in case something re-shows it.
    if (state != IDLE) {
      // Reasserting this every tick keeps the HUD hidden even if something re-shows it mid-take.
      mc.f_91066_.f_92062_ = true;
    }
  }

  static void begin(final Minecraft mc, final LocalPlayer me, final int phase) {
    ClarkCamera45.phase = phase;
    savedType = mc.f_91066_.m_92176_();
    savedShoulder = ShoulderCamera.isShoulderActive();
    detached = false;
    if (savedType.m_90612_()) {
      // first person: detach to 3rd-person-BACK for the take; we put it back on hand-back.
      mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
      detached = true;
    }
    // hide the HUD for the take. Saved once and restored on hand-back (so we don't clobber a player
    // who already had it off).
    if (savedHideGui == null) {
      savedHideGui = mc.f_91066_.f_92062_;
    }
    mc.f_91066_.f_92062_ = true;
    faceYaw = me.f_20883_;
    state = ACTIVE;
    blend = 1;
    lastNanos = 0;
    cam = null;   // fresh take → no stale spring state
    snap = true;  // frame 1 is grounded AT shot 1, a hard cut onto the opening shot
    lastShotName = "";   // seed blank so frame 1 IS a shot-change
    begins++;
  }

  static void restore(final Minecraft mc) {
    if (savedHideGui != null) {
      mc.f_91066_.f_92062_ = savedHideGui; // give the HUD back exactly as we found it
      savedHideGui = null;
    }
    if (detached && savedType != null) {
      mc.f_91066_.m_92157_(savedType);
      // if the shoulder state no longer matches what we saved, cycle it back.
      if (ShoulderCamera.isShoulderActive() != savedShoulder && savedType == CameraType.THIRD_PERSON_BACK) {
        ShoulderCamera.cyclePerspective(mc);
      }
    }
    detached = false;
    savedType = null;
  }

  /** Clark's master yaw — the anchor for every shot offset. */
  static float lockedYaw() { return faceYaw; }

  /**
   * BLENDS the game-placed camera toward a computed look-at target. Fires only during a take, and
   * slings the camera off Clark's own locked heading.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void camera(final ViewportEvent.ComputeCameraAngles event) {
    if (state == IDLE) {
      return;
    }
    final Minecraft mc = Minecraft.m_91087_();
    final LocalPlayer me = mc.f_91074_;
    final Camera camera = event.getCamera();
    if (me == null || mc.f_91073_ == null || camera.m_90592_() != me) {
      return;
    }
    final float partial = (float) event.getPartialTick();

    // advance the blend + the lag clock (integrators run every frame; the shot positions are pure).
    final long now = System.nanoTime();
    // The first frame of a take has no previous timestamp, so it assumes 0.05 s. Later gaps are
    // capped at 0.1 s so a stall cannot jump the blend or the spring in one step. With k=5 and
    // dt=0.05, blend closes about 22% of the gap (1−e^−0.25).
    final double dt = lastNanos == 0 ? 0.05 : Math.min(0.1, (now - lastNanos) / 1e9);
    lastNanos = now;
    // blend toward 1 while active, toward 0 on hand-back.
    final double tgt = state == ACTIVE ? 1 : 0;
    final double k = state == ACTIVE ? 5 : 4.5;
    blend += (tgt - blend) * (1 - Math.exp(-dt * k));
    // Below 1% the remaining blend is invisible, so it is zeroed rather than decaying forever.
    if (state == HANDBACK && blend < 0.01) {
      blend = 0; // curtain down — hand the real camera back
    }

    // Clamped so a negative age cannot drive the orbit angle or the ramps below their start.
    final float age = Math.max(0f, Clark45.age(me, partial));
    final Vec3 feet = me.m_20318_(partial);

    // the FACING the camera frames from — Clark's locked yaw. Horizontal basis the shots sling off.
    final float faceRad = faceYaw * 0.017453292F;
    // Horizontal unit basis from the locked yaw. At yaw 0, ahead is (0,0,1) and right is (−1,0,0).
    // Shots add ahead to the feet, so the camera sits in front of Clark looking back at him.
    final Vec3 ahead = new Vec3(-Mth.m_14031_(faceRad), 0, Mth.m_14089_(faceRad));
    final Vec3 right = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);

    Vec3 pos, focus;
    String shot;
    double lag;
    if (phase == 1) {
      // ── rip · shot list ─────────────────────────────────────────────────────────────────────
      if (age < 45f) {
        // FRONT glimpse → push + rise to the close-up (dist 2.6 → 0.7), then a final rush in.
        final float q = ClarkShapes45.smooth((age - 10f) / 30f);
        final float pulse = ClarkShapes45.smooth((age - 40f) / 5f);
        final double dist = 2.6 - 1.9 * q - 0.4 * pulse;
        pos = feet.m_82549_(ahead.m_82490_(dist)).m_82520_(0, 1.18 + 0.07 * q, 0);
        focus = feet.m_82549_(ahead.m_82490_(0.12)).m_82520_(0, 1.21 + 0.05 * q, 0);
        shot = age < 10f ? "rip-front" : "rip-push";
        lag = 9;
        lastDistance = dist;
      } else {
        // a slow 3/4 hero shot from the side, easing in from 3.7 to 3.3
        final float q = ClarkShapes45.smooth((age - 45f) / 12f);
        final double dist = 3.7 - 0.4 * q;
        pos = feet.m_82549_(ahead.m_82490_(dist)).m_82549_(right.m_82490_(1.25)).m_82520_(0, 0.55, 0);
        focus = feet.m_82520_(0, 1.3, 0);
        shot = "rip-hero";
        lag = 8;
        lastDistance = dist;
      }
    } else {
      // ── spin · orbit shot list ──────────────────────────────────────────────────────────────
      final double dist = 2.9;
      // Orbit angle runs from −30° at age 0 toward +10° at 42. The take ends at 37, where it is
      // about +5.2°.
      final double ang = Math.toRadians(-30 + 40.0 * age / 42.0);
      // Stays unit length because ahead and right are orthonormal, so dist alone sets the radius.
      final Vec3 off = ahead.m_82490_(Math.cos(ang)).m_82549_(right.m_82490_(-Math.sin(ang)));
      pos = feet.m_82549_(off.m_82490_(dist)).m_82520_(0, 1.1, 0);
      focus = feet.m_82520_(0, 1.05, 0);
      shot = "spin";
      lag = 6;
      lastDistance = dist;
    }

    if (!shot.equals(lastShotName)) {
      // On a take's first frame this replaces the snap set in begin(), but cam is already null, so
      // the pose is seeded anyway.
      snap = shot.equals("rip-hero"); // only the cut onto the hero shot is hard; other changes are sprung
      lastShotName = shot;
    }
    apply(mc, me, camera, event, pos, focus, dt, lag, shot);
  }

  /**
   * Collide the desired camera pose, spring the applied view toward it (frame-rate-independent),
   * then blend the game-placed view toward it by {@code blend}. The desired pose is raycast back
   * toward the focus and pulled in before the first block hit so it never sits inside a wall.
   */
  static void apply(final Minecraft mc, final LocalPlayer me, final Camera camera,
                            final ViewportEvent.ComputeCameraAngles event, Vec3 camPos, Vec3 filmed,
      final double dt, final double lag, final String shot) {
    final BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(filmed, camPos,
        ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, me)); // VISUAL = the occlusion a camera frames on
    if (hit.m_6662_() != HitResult.Type.MISS) {
      final Vec3 away = camPos.m_82546_(filmed);
      final double full = away.m_82553_();
      // Parks the camera 0.25 short of the first block hit, but never closer than 0.3 to the
      // focus. A hit 1.0 from the focus gives 0.75.
      final double pull = Math.max(0.3, filmed.m_82554_(hit.m_82450_()) - 0.25);
      // The 0.001 floor avoids dividing by zero when the desired position equals the focus.
      camPos = filmed.m_82549_(away.m_82490_(pull / Math.max(0.001, full)));
    }

    // aim from the collided position at the filmed focus.
    final Vec3 look = filmed.m_82546_(camPos);
    // atan2(z, x) in degrees minus 90 gives the game's yaw convention. The pitch is negated
    // because a positive game pitch looks down.
    final float desYaw = (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90f;
    final float desPitch = (float) -(Mth.m_14136_(look.f_82480_,
        Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)) * 57.2957763671875);

    // spring the APPLIED view toward the desired pose. On a CUT (snap) re-seed instead, so the cut
    // lands directly on the new shot.
    final double smoothK = 1 - Math.exp(-dt * lag);
    if (snap) {
      snap = false;
      cam = null; // cut → drop the spring memory; the seed below lands on the new shot
    }
    if (cam == null) {
      cam = camPos;
      camYaw = desYaw;
      camPitch = desPitch;
    } else {
      cam = cam.m_82549_(camPos.m_82546_(cam).m_82490_(smoothK));
      // The yaw error is wrapped to −180..180 so the spring turns the short way: from 350 toward
      // 10 it moves +20, not −340.
      camYaw += Mth.m_14177_(desYaw - camYaw) * (float) smoothK;
      camPitch += (desPitch - camPitch) * (float) smoothK;
    }

    // blend the game-placed camera toward the sprung view.
    final double b = smooth(blend);
    final Vec3 placedPos = camera.m_90583_();
    camera.m_90581_(placedPos.m_82549_(cam.m_82546_(placedPos).m_82490_(b)));
    event.setYaw(event.getYaw() + Mth.m_14177_(camYaw - event.getYaw()) * (float) b);
    event.setPitch(event.getPitch() + (camPitch - event.getPitch()) * (float) b);
    // Roll fades to 0 as the blend grows, so a full take has a level horizon.
    event.setRoll(event.getRoll() * (float) (1 - b));
    lastShot = shot;
    frames++;
  }

  /** zoom IN during the rip's push. */
  @SubscribeEvent
  public static void fov(final ViewportEvent.ComputeFov event) {
    if (state == IDLE || phase != 1) {
      return;
    }
    final LocalPlayer me = Minecraft.m_91087_().f_91074_;
    if (me == null) {
      return;
    }
    final float age = Clark45.age(me, (float) event.getPartialTick());
    // ease-in ramp (age 10→45), 0 for the intro so the opening shot reads wide.
    final float zoom = age < 45f ? ClarkShapes45.smooth((age - 10f) / 35f) : 0f;
    // Narrows the FOV by up to 30% at full zoom and full blend, so the zoom also eases with the
    // blend.
    event.setFOV(event.getFOV() * (1 - 0.3 * zoom * smooth(blend)));
  }

  /** the rip flash envelope: 0 @40 → 1 @45 → 0 @53. */
  static float flash(final float age) {
    if (age < 40f || age > 53f) {
      return 0f;
    }
    // At age 49: (49−45)/8=0.5, smooth gives 0.5, so alpha is 0.5.
    return age <= 45f ? ClarkShapes45.smooth((age - 40f) / 5f) : 1f - ClarkShapes45.smooth((age - 45f) / 8f);
  }

  /** a brief near-solid white flash over the rip, drawn after the level. */
  @SubscribeEvent
  public static void flashOverlay(final RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || state == IDLE || phase != 1) {
      return;
    }
    final LocalPlayer me = Minecraft.m_91087_().f_91074_;
    // The live phase is checked too, so the flash stops the moment Clark leaves the rip, even
    // before tick() hands back.
    if (me == null || Clark45.phase(me) != 1) {
      return;
    }
    final float alpha = flash(Clark45.age(me, event.getPartialTick()));
    lastFlash = alpha;
    // Near-zero alpha is skipped so the envelope's tails draw nothing.
    if (alpha <= 0.003f) {
      return;
    }
    // full-screen quad in a 0..1 ortho projection; the try/finally undoes the render-state changes.
    RenderSystem.backupProjectionMatrix();
    // An ortho box of 0..1 with top=0, so the quad below covers the whole screen with y pointing
    // down.
    RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1, 1, 0, -1, 1),
        VertexSorting.f_276633_);
    final PoseStack pose = RenderSystem.getModelViewStack();
    // Pushed with identity here and popped in the finally block, so the level's model-view matrix
    // is always restored.
    pose.m_85836_();
    pose.m_166856_();
    RenderSystem.applyModelViewMatrix();
    try {
      RenderSystem.disableDepthTest();
      RenderSystem.enableBlend();
      RenderSystem.defaultBlendFunc();
      RenderSystem.setShader(GameRenderer::m_172811_);
      final BufferBuilder buf = Tesselator.m_85913_().m_85915_();
      buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      final float wr = 1f, wg = 0.985f, wb = 0.94f;
      buf.m_5483_(0, 0, 0).m_85950_(wr, wg, wb, alpha).m_5752_();
      buf.m_5483_(0, 1, 0).m_85950_(wr, wg, wb, alpha).m_5752_();
      buf.m_5483_(1, 1, 0).m_85950_(wr, wg, wb, alpha).m_5752_();
      buf.m_5483_(1, 0, 0).m_85950_(wr, wg, wb, alpha).m_5752_();
      BufferUploader.m_231202_(buf.m_231175_());
      flashFrames++;
    } finally {
      RenderSystem.disableBlend();
      RenderSystem.enableDepthTest();
      pose.m_85849_();
      RenderSystem.applyModelViewMatrix();
      RenderSystem.restoreProjectionMatrix();
    }
  }

  /** smooth ease {@code v²(3−2v)} on a value clamped to 0..1. */
  static double smooth(final double v) {
    // Inputs outside 0..1 are clamped, so callers may pass an unbounded ramp such as (age−10)/30.
    final double q = Math.max(0, Math.min(1, v));
    return q * q * (3 - 2 * q);
  }
}
