package dev.brivilia.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Hot-suit presentation only: no damage, blast authority, persistence or entity state.
 */
public final class AbsoluteBlast40 {
  static final ResourceLocation HOT = new ResourceLocation("brivilia", "textures/entity/suit_absolute_hot.png");
  static final ResourceLocation HOT_SLIM = new ResourceLocation("brivilia", "textures/entity/suit_absolute_hot_slim.png");
  static final ResourceLocation SPRITE = new ResourceLocation("brivilia", "textures/entity/suit_absolute_blast_glow.png");
  static final String EYE_HEAT_CLASS = "dev.brivilia.uplift37.EyeAfterglow40";
  // QA fixture evidence.
  public static long hotPasses;
  public static long blastArmGlowPasses, blastArmHotPasses, firstPersonHotPasses, bloomFrames, embers;
  public static float lastHeat;
  public static boolean lastArms, lastHips, lastBoots, blastApiFound;
  public static float qaHeatOverride = Float.NaN;
  // Punch-orb charge + release-shockwave presentation level.
  public static float lastPunch, lastFlash, lastLevel; public static boolean punchApiFound; public static long flashPasses;
  public static float qaPunchOverride = Float.NaN;      // QA fixture: pins the orb at a set level
  static final float PUNCH_COOL = 1.75f; // release glow fade, in seconds
  static final float PUNCH_FLASH = 0.3f; // brief shockwave pop on release, in seconds
  static final String PUNCH_CLIENT = "dev.brivilia.punch24.Punch24Client";
  private static boolean punchLooked; private static Field poses, poseCharging, poseChargeStart, poseReleased, posePower, poseMode;
  private static int tapTicks = 5, fullTicks = 40;
  private static final Map<Integer, float[]> RELEASES = new HashMap<>();
  // Per-frame cache: level() and flash() share one sample. Non-idempotent cleanup (RELEASES.remove)
  // must never run twice per frame.
  private static int cacheId = Integer.MIN_VALUE; private static float cacheNow = Float.NaN;
  private static float cacheLevel, cacheFlash;
  private static boolean looked;
  private static Method blastHeat;
  private static final Map<Integer, float[]> FALLBACK = new HashMap<>(); // [heat, lastNow]
  private static final Map<Integer, Long> EMBER_TICK = new HashMap<>(); // last ember tick per entity
  private static final Vector4f P = new Vector4f(); private static final Vector3f W = new Vector3f();

  private AbsoluteBlast40() { }

  /** Blast heat 0-1 from the optional EyeAfterglow40 hook, else timer-derived. */
  public static float heat(AbstractClientPlayer player, float partial) {
    if (!Float.isNaN(qaHeatOverride)) return SuitHead40.clamp01(qaHeatOverride);
    // The lookup runs once. looked is set before the attempt, so a missing or mismatched hook is
    // not searched for again every frame.
    if (!looked) {
      looked = true;
      try {
        for (Method m : Class.forName(EYE_HEAT_CLASS).getMethods()) {
          Class<?>[] p = m.getParameterTypes();
          if (m.getName().equals("blastHeat") && Modifier.isStatic(m.getModifiers()) && p.length == 2
              && p[0].isAssignableFrom(AbstractClientPlayer.class) && (p[1] == float.class || p[1] == double.class)
              && (m.getReturnType() == float.class || m.getReturnType() == double.class)) blastHeat = m;
        }
      } catch (Throwable ignored) { blastHeat = null; }
      blastApiFound = blastHeat != null;
    }
    // Once the hook is found it is the only source: a throwing call, or a non-finite or
    // non-numeric result, yields 0 rather than the timer fallback.
    if (blastHeat != null) {
      try {
        Object r = blastHeat.getParameterTypes()[1] == float.class
            ? blastHeat.invoke(null, player, partial) : blastHeat.invoke(null, player, (double) partial);
        float v = r instanceof Number n ? n.floatValue() : 0f;
        return Float.isFinite(v) ? SuitHead40.clamp01(v) : 0f;
      } catch (Throwable t) { return 0f; }
    }
    // Fallback: heat derived from the blast timer.
    int ticks; try { ticks = ClientPowers.getAbilities(player).blastTicks(); } catch (Throwable t) { ticks = 0; }
    int id = player.m_19879_(); float now = player.m_9236_().m_46467_() + partial;
    // State is only created once the blast timer is running. Past 64 entries the map is wiped
    // rather than trimmed, which at worst restarts a cooling glow from zero.
    float[] st = FALLBACK.get(id); if (st == null) { if (ticks <= 0) return 0f; if (FALLBACK.size() > 64) FALLBACK.clear(); st = new float[] { 0f, now }; FALLBACK.put(id, st); }
    // Elapsed time is clamped to 0..10 ticks and turned into seconds, so a stall or a clock going
    // backwards moves heat by at most 0.5 s worth. Heat rises to full in 0.3 s of blasting (6
    // ticks) and falls from full to zero in 2 s (40 ticks).
    float dt = Math.max(0f, Math.min(10f, now - st[1])) / 20f; st[1] = now;
    st[0] = ticks > 0 ? Math.min(1f, st[0] + dt / 0.3f) : Math.max(0f, st[0] - dt / 2.0f);
    if (st[0] <= 0f && ticks <= 0) FALLBACK.remove(id); // forget settled heat
    return st[0];
  }

  /** Combined presentation level: the larger of blast heat and the punch charge/release glow. */
  public static float level(AbstractClientPlayer player, float partial) {
    // punch() must run first so cacheLevel holds this frame's sample.
    punch(player, partial);
    float v = Math.max(heat(player, partial), cacheLevel);
    lastLevel = v; return v;
  }

  /** Shockwave flash brightness after a release (0 otherwise). */
  public static float flash(AbstractClientPlayer player, float partial) { punch(player, partial); return cacheFlash; }

  /** Samples ALL punch state once per frame; level() and flash() share it. */
  static void punch(AbstractClientPlayer player, float partial) {
    float now = player.f_19797_ + partial;
    if (player.m_19879_() == cacheId && now == cacheNow) return; // orb + flash share one frame's sample
    cacheId = player.m_19879_(); cacheNow = now; cacheLevel = 0f; cacheFlash = 0f;
    if (!Float.isNaN(qaPunchOverride)) { // QA fixture: pin the orb level, no flash
      cacheLevel = SuitHead40.clamp01(qaPunchOverride); lastPunch = cacheLevel; lastFlash = 0f; return;
    }
    lookPunch();
    int id = player.m_19879_(); float[] rel = RELEASES.get(id);
    if (poses != null) {
      try {
        Object pose = ((Map<?, ?>) poses.get(null)).get(id);
        if (pose != null) {
          // Charging ramps up from zero once the tap window has passed. With the defaults, 25
          // ticks into a charge gives (25 - 5) / 40 = 0.5, and anything under 5 ticks clamps to 0.
          if (poseCharging.getBoolean(pose)) cacheLevel = SuitHead40.clamp01((now - poseChargeStart.getInt(pose) - tapTicks) / fullTicks);
          else if (poseMode.getInt(pose) == 2) {
            int released = poseReleased.getInt(pose);
            if (rel == null || rel[0] != released) { // a NEW release tick — don't mistake it for the expiry below
              if (RELEASES.size() > 64) RELEASES.clear();
              // Release power is clamped to 0..1 and stored with its tick as a float.
              rel = new float[] { released, SuitHead40.clamp01(posePower.getFloat(pose)) }; RELEASES.put(id, rel);
            }
          }
        }
      } catch (Throwable t) { poses = null; }
    }
    if (rel != null) {
      float t = (now - rel[0]) / 20f;
      // Entries expire once the cooldown has run. A release stamped more than a second in the
      // future is dropped, and one up to a second ahead is kept but adds nothing yet.
      if (t >= PUNCH_COOL || t < -1f) { RELEASES.remove(id); }
      else if (t >= 0f) { // release: level and flash fade out from the release power
        // The level fades over 1.75 s from the release power, while the flash fades over only 0.3
        // s.
        cacheLevel = Math.max(cacheLevel, rel[1] * (1f - SuitHead40.smooth(t / PUNCH_COOL)));
        cacheFlash = rel[1] * (1f - SuitHead40.smooth(t / PUNCH_FLASH));
      }
    }
    lastPunch = cacheLevel; lastFlash = cacheFlash;
  }

  private static void lookPunch() {
    if (punchLooked) return; punchLooked = true;
    try {
      Class<?> c = Class.forName(PUNCH_CLIENT), p = Class.forName(PUNCH_CLIENT + "$Pose");
      Field f = c.getDeclaredField("POSES"); f.setAccessible(true);
      poseCharging = field(p, "charging"); poseChargeStart = field(p, "chargeStart"); poseReleased = field(p, "released");
      posePower = field(p, "power"); poseMode = field(p, "mode");
      try { Class<?> charge = Class.forName("dev.brivilia.punch24.PunchCharge24");
        tapTicks = charge.getField("TAP_TICKS").getInt(null);
        // FULL_TICKS is held to at least 1 so the charge ramp never divides by zero.
        fullTicks = Math.max(1, charge.getField("FULL_TICKS").getInt(null)); } catch (Throwable ignored) { }
      // The field is published only after every Pose field resolved, so punch() never sees poses
      // set with an accessor missing. The tick constants are optional and keep their defaults of 5
      // and 40 when absent.
      poses = f;
    } catch (Throwable t) { poses = null; }
    punchApiFound = poses != null;
  }
  private static Field field(Class<?> c, String name) throws NoSuchFieldException {
    Field f = c.getDeclaredField(name); f.setAccessible(true); return f;
  }

  /** Deterministic flicker, phase-shifted per entity. */
  static float flicker(LivingEntity player, float partial) {
    // Time is wrapped at 2000 ticks so the float keeps its fractional precision in long-running
    // worlds. The result stays within 0.85 to 1.0.
    float t = (player.m_9236_().m_46467_() % 2000L) + partial + player.m_19879_() * 3.1f;
    return 0.925f + 0.045f * Mth.m_14031_(t * 0.95f) + 0.03f * Mth.m_14031_(t * 2.3f + 1.7f);
  }

  static void hotPass(MultiBufferSource buffers, boolean slim, float k) { hotPass(buffers, slim, k, 0f); }

  /** Replays the pending glow geometry with the hot texture scaled by k; a release flash adds a second
   *  pass, capped at full brightness. */
  static void hotPass(MultiBufferSource buffers, boolean slim, float k, float flash) {
    if (!SuitRelief26.glowPending()) return;
    // Levels of 0.002 or less skip their pass; heat and flash are drawn as separate replays.
    if (k > 0.002f) { SuitRelief26.replayGlow(buffers.m_6299_(hotType(slim)), k, k, k, 1f); hotPasses++; }
    if (flash > 0.002f) {
      float f = Math.min(1f, flash); // cap: the flash stays a pop, not a blowout
      SuitRelief26.replayGlow(buffers.m_6299_(hotType(slim)), f, f, f, 1f); flashPasses++;
    }
  }

  static RenderType hotType(boolean slim) { return Types.hot(SuitHead40.ensure(slim ? HOT_SLIM : HOT)); }

  /** The absolute blast in first person: the hot pass over the rendered hand parts while heat or flash shows. */
  static void firstPersonHot(MultiBufferSource buffers, AbstractClientPlayer player, boolean slim, float partial) {
    float h = level(player, partial), f = flash(player, partial);
    if (h > 0.002f || f > 0.002f) {
      hotPass(buffers, slim, h * flicker(player, partial), f);
      firstPersonHotPasses++;
    }
  }

  /** Blast arms: pass 1 draws the arm mesh with the glow map at full brightness; pass 2 re-draws it with
   *  the hot texture, scaled by heat and flicker. */
  static void blastArms(PoseStack pose, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> parent,
      AbstractClientPlayer player, float partial, boolean slim, ResourceLocation glowMap, RenderType suitType) {
    if (glowMap == null) return;
    // Pass 1 — the glow map.
    BlastArms13.renderArms(pose, new Remap(buffers, suitType, RenderType.m_234338_(glowMap), 1f),
        parent, player, partial, 0xF000F0);
    blastArmGlowPasses++;
    // Pass 2 — the hot texture, scaled with the heat.
    float h = level(player, partial);
    if (h > 0.002f) {
      float k = h * flicker(player, partial);
      BlastArms13.renderArms(pose, new Remap(buffers, suitType, hotType(slim), k), parent, player, partial, 0xF000F0);
      blastArmHotPasses++;
    }
  }

  /** Emissive glow sprites over forearms, fists, hips and boots, scaled by heat and flash, with embers
   *  while strongly heated. */
  static void bloom(PoseStack pose, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> parent,
      AbstractClientPlayer player, float partial, boolean slim, boolean arms, boolean hips, boolean boots) {
    float h = level(player, partial), flash = flash(player, partial);
    // lastHeat is recorded even when the bloom is skipped. Below 0.01 heat and 0.01 flash nothing
    // is drawn.
    lastHeat = h; if (h <= 0.01f && flash <= 0.01f) return;
    lastArms = arms; lastHips = hips; lastBoots = boots;
    // Flash: push the burn brighter and toward white so the shockwave reads as a pop.
    float k = Math.min(1f, h * flicker(player, partial) * (1f + 0.8f * flash) + 0.35f * flash) * (1f + 0.8f * flash);
    float grow = 1f + 0.5f * flash; // the sprites grow slightly with the flash
    float white = 0.65f * Math.min(1f, flash); // flash colour shift toward near-white
    AnimationApplier anim = animation(player);
    // ember() reads this keep-out centre, so it must be set before any ember call below.
    Vec3 eye = player.m_20299_(partial); headX = eye.f_82479_; headY = eye.f_82480_; headZ = eye.f_82481_; // ember keep-out centre
    VertexConsumer out = buffers.m_6299_(SuitHead40.Types.eyeGlow(SuitHead40.ensure(SPRITE)));
    Minecraft mc = Minecraft.m_91087_();
    boolean world = mc.f_91073_ != null && !(mc.f_91080_ instanceof EffectRenderingInventoryScreen);
    long tick = player.m_9236_().m_46467_();
    Long last = EMBER_TICK.get(player.m_19879_());
    // Embers spawn at most once per world tick per entity, however many frames render in that
    // tick. They never spawn from the inventory preview or without a level.
    boolean spawn = world && h > 0.6f && (last == null || last != tick); // strong heat only, once per tick
    if (spawn) { if (EMBER_TICK.size() > 64) EMBER_TICK.clear(); EMBER_TICK.put(player.m_19879_(), tick); }
    if (arms) {
      float weight = BlastPose13.weight(player, partial);
      for (int side = 0; side < 2; side++) {
        // Every push is popped in finally, so a throwing draw cannot leave the pose stack
        // unbalanced.
        boolean right = side == 0; ModelPart arm = right ? parent.f_102811_ : parent.f_102812_; pose.m_85836_(); try {
          // The body bend goes on before the arm transform so the sprites follow an animated
          // torso.
          if (anim != null) IBendHelper.rotateMatrixStack(pose, anim.getBend("body"));
          arm.m_104299_(pose);
          float[] fore, fist;
          if (weight > 1e-4f) { // follow the blast arm mesh at the current pose weight
            float[][] pts = blastArmPoints(right, slim, -1.2217305f * weight);
            fore = pts[0]; fist = pts[1];
          } else { // not blasting: kink through the animator's elbow bend
            // The pivot sits half a pixel out for slim arms and one pixel out for wide arms,
            // mirrored between the two sides.
            float cx = (right ? -1f : 1f) * (slim ? 0.5f : 1f) / 16f;
            bendOf(anim, right ? "rightArm" : "leftArm");
            fore = bent(cx, 0.40625f, 0, cx, ELBOW_Y);
            fist = bent(cx, 0.65625f, 0, cx, ELBOW_Y);
          }
          Matrix4f m = pose.m_85850_().m_252922_();
          sprite(out, m, fore, 3.6f * grow / 16f, 1f, 0.66f, 0.28f, 0.5f * k, white);
          sprite(out, m, fist, 3f * grow / 16f, 1f, 0.74f, 0.34f, 0.55f * k, white);
          if (spawn) { ember(mc, m, fore, 0.06f, 0.1f); ember(mc, m, fist, 0.04f, 0.08f); }
        } finally { pose.m_85849_(); }
      }
    }
    if (hips) {
      pose.m_85836_(); try {
        parent.f_102810_.m_104299_(pose); Matrix4f m = pose.m_85850_().m_252922_();
        for (int side = -1; side <= 1; side += 2) { // one over each hip
          float[] hip = { side * 2.5f / 16f, 0.64375f, -0.1375f };
          sprite(out, m, hip, 2.3f * grow / 16f, 1f, 0.6f, 0.24f, 0.45f * k, white);
          if (spawn) ember(mc, m, hip, 0.02f, 0.05f);
        }
      } finally { pose.m_85849_(); }
    }
    if (boots) {
      for (int side = 0; side < 2; side++) { // shin + ankle sprites, kinked through the knee
        ModelPart leg = side == 0 ? parent.f_102813_ : parent.f_102814_;
        bendOf(anim, side == 0 ? "rightLeg" : "leftLeg");
        pose.m_85836_(); try {
          leg.m_104299_(pose); Matrix4f m = pose.m_85850_().m_252922_();
          float[] shin = bent(0f, 0.525f, 0, 0f, KNEE_Y);
          float[] ankle = bent(0f, 0.68125f, 0, 0f, KNEE_Y);
          float[] foot = bent(0f, 0.68125f + 0.03125f, -0.0625f, 0f, KNEE_Y);
          sprite(out, m, shin, 5.2f * grow / 16f, 1f, 0.64f, 0.26f, 0.7f * k, white);
          sprite(out, m, ankle, 4.2f * grow / 16f, 1f, 0.7f, 0.3f, 0.55f * k, white);
          if (spawn) { ember(mc, m, shin, 0.04f, 0.1f); ember(mc, m, foot, 0.03f, 0.12f); }
          // Only the right leg is recorded in the QA fields.
          if (side == 0) { lastShinBend = BEND[1]; lastShin[0] = shin[0]; lastShin[1] = shin[1]; lastShin[2] = shin[2]; }
        } finally { pose.m_85849_(); }
      }
    }
    bloomFrames++;
  }

  private static final float[] BEND = new float[2]; // [axis, angle] sampled by bendOf
  public static float lastShinBend; public static final float[] lastShin = new float[3]; public static long bentPoints;
  private static double headX, headY, headZ;
  public static long embersSkipped; // keep-out hits (QA)

  /** The active PlayerAnimator animation, or null when bending is off or nothing is playing. */
  static AnimationApplier animation(AbstractClientPlayer player) {
    try {
      if (!Helper.isBendEnabled()
          || !(player instanceof IAnimatedPlayer animated)) return null;
      AnimationApplier anim = animated.playerAnimator_getAnimation();
      if (anim == null || !anim.isActive()) return null;
      return anim;
    } catch (Throwable t) { return null; }
  }

  /**
   * Writes the shared BEND scratch that bent() reads, so it must run right before the matching
   * bent() calls. With no animation or an incomplete pair it leaves a zero bend.
   */
  static void bendOf(AnimationApplier anim, String part) {
    BEND[0] = 0f; BEND[1] = 0f;
    if (anim == null) return;
    try {
      Pair<Float, Float> b = anim.getBend(part);
      if (b != null && b.getLeft() != null && b.getRight() != null) { BEND[0] = b.getLeft(); BEND[1] = b.getRight(); }
    } catch (Throwable ignored) { }
  }

  static final float ELBOW_Y = 0.25f, KNEE_Y = 0.375f; // bend break rows of arm and leg, in model units
  /** Rotates a point below the break row cy about the pivot (cx, cy) by the bend sampled with bendOf(). */
  static float[] bent(float x, float y, float z, float cx, float cy) {
    // Points at or above the break row, or under a near-zero bend, come back unmoved. The rest
    // rotate by BEND[1] about the horizontal axis (cos BEND[0], 0, sin BEND[0]) through (cx, cy,
    // 0).
    float angle = BEND[1];
    if (Math.abs(angle) < 1e-4f || y <= cy) return new float[] { x, y, z };
    float ax = Mth.m_14089_(BEND[0]), az = Mth.m_14031_(BEND[0]);
    float vx = x - cx, vy = y - cy, vz = z;
    float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
    float kx = -az * vy, ky = az * vx - ax * vz, kz = ax * vy;
    float d = (ax * vx + az * vz) * (1f - c);
    bentPoints++;
    return new float[] { cx + vx * c + kx * s + ax * d, cy + vy * c + ky * s, vz * c + kz * s + az * d };
  }

  /** Mean mesh-space positions of the blast arm mesh's forearm and fist vertices at a given bend. */
  static float[][] blastArmPoints(boolean right, boolean slim, double bend) {
    List<GroundPoseMesh12.Quad> mesh = BlastArmMesh13.mesh(right, slim, bend, 1);
    // Texture V bands of the forearm run and the fist.
    double v0 = right ? 0.40234375 : 0.90234375, v1 = right ? 0.466875 : 0.966875, v2 = right ? 0.5 : 1.0;
    double[] fore = new double[4], fist = new double[4];
    for (GroundPoseMesh12.Quad q : mesh) for (GroundPoseMesh12.Vertex vx : new GroundPoseMesh12.Vertex[] { q.a(), q.b(), q.c(), q.d() }) {
      // Vertices in [v0, v1) count as forearm and those in [v1, v2] as fist. All others are
      // ignored, and an empty band falls back to a fixed point below.
      double v = vx.v(); double[] acc = v >= v0 && v < v1 ? fore : v >= v1 && v <= v2 ? fist : null;
      if (acc != null) { acc[0] += vx.p().x(); acc[1] += vx.p().y(); acc[2] += vx.p().z(); acc[3]++; }
    }
    // Default points when a band has no vertices.
    float[] f = fore[3] > 0 ? new float[] { (float) (fore[0] / fore[3]), (float) (fore[1] / fore[3]), (float) (fore[2] / fore[3]) } : new float[] { 0f, 0.4f, 0f };
    float[] h = fist[3] > 0 ? new float[] { (float) (fist[0] / fist[3]), (float) (fist[1] / fist[3]), (float) (fist[2] / fist[3]) } : new float[] { 0f, 0.65f, 0f };
    return new float[][] { f, h };
  }

  /** A square glow sprite at point p (limb-local space), pushed toward white by white. */
  static void sprite(VertexConsumer out, Matrix4f m, float[] p, float radius, float r, float g, float b, float a, float white) {
    // Each channel is blended toward (1, 0.95, 0.82) by white; for example, white 0.65 takes red
    // 0.6 to 0.86.
    sprite(out, m, p, radius, r + (1f - r) * white, g + (0.95f - g) * white, b + (0.82f - b) * white, Math.min(1f, a));
  }

  static void sprite(VertexConsumer out, Matrix4f m, float[] p, float radius, float r, float g, float b, float a) {
    // Scale the radius by the pose's scale.
    float s = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02()), rad = radius * s;
    P.set(p[0], p[1], p[2], 1f); m.transform(P); float x = P.x(), y = P.y(), z = P.z();
    // Quad in the view plane at the transformed point, facing the camera.
    out.m_5954_(x - rad, y - rad, z, r, g, b, a, 0f, 1f, 655360, 0xF000F0, 0f, 0f, 1f);
    out.m_5954_(x + rad, y - rad, z, r, g, b, a, 1f, 1f, 655360, 0xF000F0, 0f, 0f, 1f);
    out.m_5954_(x + rad, y + rad, z, r, g, b, a, 1f, 0f, 655360, 0xF000F0, 0f, 0f, 1f);
    out.m_5954_(x - rad, y + rad, z, r, g, b, a, 0f, 0f, 655360, 0xF000F0, 0f, 0f, 1f);
  }

  /** Maybe spawns an ember at p; never inside the space around the head. */
  static void ember(Minecraft mc, Matrix4f m, float[] p, float chance, float spread) {
    // chance is the spawn probability per call: the random draw must be at or under it to spawn.
    if (mc.f_91073_ == null || mc.f_91073_.f_46441_.m_188501_() > chance) return;
    P.set(p[0], p[1], p[2], 1f); m.transform(P);
    // The limb point is in view space. The inverse view rotation plus the camera position puts it
    // in world coordinates.
    Matrix3f inv = RenderSystem.getInverseViewRotationMatrix();
    W.set(P.x(), P.y(), P.z()); inv.transform(W);
    Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
    double x = cam.f_82479_ + W.x() + (mc.f_91073_.f_46441_.m_188501_() - 0.5f) * spread;
    double y = cam.f_82480_ + W.y() + (mc.f_91073_.f_46441_.m_188501_() - 0.5f) * spread;
    double z = cam.f_82481_ + W.z() + (mc.f_91073_.f_46441_.m_188501_() - 0.5f) * spread;
    double dx = x - headX, dz = z - headZ; // keep out of the head
    // The keep-out is a vertical cylinder of radius 0.42 around the eye, reaching from 0.75 below
    // to 0.3 above eye height.
    if (dx * dx + dz * dz < 0.42 * 0.42 && y < headY + 0.3 && y > headY - 0.75) { embersSkipped++; return; }
    mc.f_91073_.m_7106_(ParticleTypes.f_175834_, x, y,
        z, (mc.f_91073_.f_46441_.m_188501_() - 0.5f) * 0.012f,
        0.018f + mc.f_91073_.f_46441_.m_188501_() * 0.02f, (mc.f_91073_.f_46441_.m_188501_() - 0.5f) * 0.012f);
    embers++;
  }

  /** Render type for the hot texture; one type per texture. */
  static final class Types extends RenderType {
    private static final Map<ResourceLocation, RenderType> HOT_TYPES = new HashMap<>();

    private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
        boolean sort, Runnable setup, Runnable clear) { super(name, format, mode, size, crumbling, sort, setup, clear); }

    static RenderType hot(ResourceLocation texture) {
      // One render type per texture, built on first use. All of them share one name and differ
      // only by texture.
      return HOT_TYPES.computeIfAbsent(texture, t -> m_173215_("brivilia_absolute40_hot", DefaultVertexFormat.f_85812_,
          VertexFormat.Mode.QUADS, 256, false, false, RenderType.CompositeState
              .m_110628_().m_173292_(f_173073_).m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
              .m_110685_(f_110135_).m_110661_(f_110110_).m_110663_(f_110113_)
              .m_110687_(f_110115_).m_110691_(false)));
    }
  }

  /** Routes buffers of type 'from' to 'to' (colour-scaled below full scale); all other types are discarded. */
  static final class Remap implements MultiBufferSource {
    private final MultiBufferSource buffers;
    private final RenderType from, to;
    private final float scale;

    Remap(MultiBufferSource buffers, RenderType from, RenderType to, float scale) {
      this.buffers = buffers; this.from = from; this.to = to; this.scale = scale;
    }

    @Override public VertexConsumer m_6299_(RenderType type) {
      // Only the suit's own render type is redirected. Every other buffer the arm renderer asks
      // for is dropped, so each pass draws just the arm mesh.
      if (type != from) return Discard.INSTANCE;
      VertexConsumer out = buffers.m_6299_(to);
      // At or near full scale the target buffer is used directly, with no wrapper.
      return scale >= 0.999f ? out : new Scaled(out, scale);
    }
  }

  /** Passes vertices through with RGB scaled by k. */
  static final class Scaled implements VertexConsumer {
    private final VertexConsumer out; private final float k;
    Scaled(VertexConsumer out, float k) { this.out = out; this.k = k; }
    @Override public VertexConsumer m_5483_(double x, double y, double z) { out.m_5483_(x, y, z); return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) {
      // Only the per-vertex integer colour is scaled, with rounding; alpha passes through
      // unchanged.
      out.m_6122_(Math.round(r * k), Math.round(g * k), Math.round(b * k), a); return this;
    }
    @Override public VertexConsumer m_7421_(float u, float v) { out.m_7421_(u, v); return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { out.m_7122_(u, v); return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { out.m_7120_(u, v); return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { out.m_5601_(x, y, z); return this; }
    @Override public void m_5752_() { out.m_5752_(); }
    @Override public void m_7404_(int r, int g, int b, int a) { out.m_7404_(r, g, b, a); }
    @Override public void m_141991_() { out.m_141991_(); }
  }

  /** Swallows every vertex. */
  static final class Discard implements VertexConsumer {
    static final Discard INSTANCE = new Discard();
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }
  }
}
