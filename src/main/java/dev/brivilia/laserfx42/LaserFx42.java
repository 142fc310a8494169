package dev.brivilia.laserfx42;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.lang.reflect.Method;
import java.nio.FloatBuffer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;

/**
 * The whole-screen laser renderer (optional — the beams render without it).
 *
 * Two passes: a scene pass that lights the level from merged beam lights, and a bloom pass
 * over the beams' screen-space paths. Both are skipped while a shader pack is in use.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LaserFx42 {

   static final int MAX_LIGHTS = 8;    // merged light anchors fed into the scene pass
   static final int MAX_PATHS = 16;    // screen-space beam paths for the bloom pass
   static final int MAX_FP_PATHS = 4;  // first-person paths for the scene pass

   static final float HAZE_PX = 2.5F;
   static final float VISIBLE_PER_CORE = 12.5F;
   static final float BLOOM_LOW = 0.42F;
   static final float BLOOM_HIGH = 0.92F;
   static final float BLOOM_DAY = 0.50F;   // bloom strength, day to night by darkness
   static final float BLOOM_NIGHT = 0.62F;
   // first-person pass adjustments
   static final float FP_LIGHT_SKIP = 2.0F;    // max distance the first-person light start moves along the beam
   static final float FP_LIGHT_SCALE = 0.50F;
   static final float FP_BLOOM_SCALE = 0.55F;  // FP bloom core brightness
   static final float FP_VIGNETTE = 0.18F;     // scaled by first-person beam intensity; first-person camera only

   // ---- lifecycle --------------------------------------------------------
   public static boolean enabled = !Boolean.getBoolean("brivilia.laserfx42.off");
   public static boolean profile;
   public static int sceneFrames, bloomFrames, bloomAtGui, bloomAtLevel, pendingMisses;
   public static int errors, glErrors;
   public static String lastError = "";
   public static int lastLights, lastPaths, lastFpPaths;
   public static float lastDarkness, lastVignette;
   public static String lastDepthSource = "";
   // GPU time of the last scene/bloom passes in milliseconds, -1 until known
   public static float gpuSceneMs = -1, gpuBloomMs = -1;

   // ---- per-frame view state (captured at AFTER_SKY) ---------------------
   private static final Matrix4f VIEW = new Matrix4f();
   private static final Matrix4f PROJ = new Matrix4f();
   private static final Matrix4f PROJ_VIEW = new Matrix4f();
   private static final Matrix4f INV_PROJ_VIEW = new Matrix4f();    // passed to the scene pass
   /**
    * Scratch vector reused by every projection. Calls are not reentrant and are made only from the
    * render thread.
    */
   private static final Vector4f V = new Vector4f();
   private static boolean matrices;
   private static double camX, camY, camZ;
   private static boolean bloomPending, bloomAtLevelForced;
   private static int missesInARow, frameNo;
   private static final int BEAM_CAP = 32;   // beams copied into the snapshot
   // beams snapshotted at AFTER_SKY; the scene pass reads this copy instead of the live list
   private static final double[] PSX = new double[BEAM_CAP], PSY = new double[BEAM_CAP], PSZ = new double[BEAM_CAP];
   private static final double[] PEX = new double[BEAM_CAP], PEY = new double[BEAM_CAP], PEZ = new double[BEAM_CAP];
   private static final float[] PCORE = new float[BEAM_CAP];
   private static final float[] PINT = new float[BEAM_CAP];
   private static final boolean[] PFP = new boolean[BEAM_CAP];
   private static int prevCount;

   // ---- packing (render thread, level stages) ----------------------------
   // merged light anchors: A = beam start, B = beam end
   private static final float[] LA = new float[MAX_LIGHTS * 3];
   private static final float[] LB = new float[MAX_LIGHTS * 3];
   private static final float[] LI = new float[MAX_LIGHTS];
   private static final float[] LR = new float[MAX_LIGHTS];
   private static final float[] LS = new float[MAX_LIGHTS];   // largest start offset among merged beams
   private static final boolean[] LFP = new boolean[MAX_LIGHTS];
   private static final int[] LN = new int[MAX_LIGHTS];

   // light uniforms, camera-relative: per light start.xyz + intensity, end.xyz + core radius,
   // tint.xy + first-person flag + haze
   static final FloatBuffer LIGHTS = BufferUtils.createFloatBuffer(MAX_LIGHTS * 3 * 4);
   // first-person paths: screen start.xy + end.xy, then band widths, intensity and a zero
   static final FloatBuffer FP_PATHS = BufferUtils.createFloatBuffer(MAX_FP_PATHS * 2 * 4);
   // screen paths: [P0.xy P1.xy] [1/w pair, focal, fp flag] [end px + 1/w, intensity] [start px + 1/w, core width]
   static final FloatBuffer PATHS = BufferUtils.createFloatBuffer(MAX_PATHS * 4 * 4);

   /**
    * Layout: x0, y0, 1/w0, x1, y1, 1/w1. SEG and PT are shared scratch, so read them right after
    * the call that fills them.
    */
   private static final float[] SEG = new float[6];   // screen seg in px + per-endpoint 1/w
   private static final float[] PT = new float[3];    // projected point in px + its 1/w
   // uniform staging for the scene pass
   static final float[] SCENE_PARAMS = new float[12];
   private static boolean irisChecked;
   private static Method irisInUse;
   private static Object irisApi;

   private LaserFx42() {}

   // ---- events ------------------------------------------------------------

   // AFTER_SKY: snapshot the beams and capture this frame's matrices and camera;
   // AFTER_LEVEL: run the scene pass.
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void early(RenderLevelStageEvent event) {
      RenderLevelStageEvent.Stage stage = event.getStage();
      if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
         snapshot();
         VIEW.set(event.getPoseStack().m_85850_().m_252922_());
         PROJ.set(event.getProjectionMatrix());
         Vec3 cam = event.getCamera().m_90583_();
         camX = cam.f_82479_;
         camY = cam.f_82480_;
         camZ = cam.f_82481_;
         matrices = true;
         frameNo++;
         // bloomPending still set at the next frame means no GUI event ran since the last
         // deferral.
         if (bloomPending) {
            // a bloom deferred to the GUI never ran; after three misses in a row it runs at the level stage
            bloomPending = false;
            pendingMisses++;
            // Nothing shown clears bloomAtLevelForced, so after three consecutive misses bloom
            // stays at the level stage.
            if (++missesInARow >= 3) bloomAtLevelForced = true;
         }
      } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
         if (enabled && prevCount > 0 && matrices && LaserFxGl42.sceneShader != null && !shaderPack()) {
            try {
               scene(event.getPartialTick());
            } catch (Throwable t) {
               fail("scene", t);
            }
         }
      }
   }

   // Bloom runs here when the GUI is hidden and no screen is open (or when forced);
   // otherwise it is deferred to the GUI event.
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void late(RenderLevelStageEvent event) {
      if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !enabled) return;
      Minecraft mc = Minecraft.m_91087_();
      if (!bloomAtLevelForced && (!mc.f_91066_.f_92062_ || mc.f_91080_ != null)) {
         bloomPending = true;
         return;
      }
      if (LaserBeams42.count() > 0) bloom(false);
   }

   // runs a deferred bloom pass before the GUI draws
   @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
   public static void gui(RenderGuiEvent.Pre event) {
      // receiveCanceled lets a deferred bloom run even when the GUI render is cancelled.
      if (!bloomPending) return;
      bloomPending = false;
      missesInARow = 0;
      if (enabled && LaserBeams42.count() > 0) bloom(true);
   }

   private static void bloom(boolean atGui) {
      if (!matrices || !LaserFxGl42.bloomReady() || shaderPack()) return;
      try {
         if (bloomPass()) {
            if (atGui) bloomAtGui++; else bloomAtLevel++;
         }
      } catch (Throwable t) {
         fail("bloom", t);
      }
   }

   private static void fail(String where, Throwable t) {
      errors++;
      lastError = where + ": " + t;
      LaserFxGl42.LOG.error("laserfx42 {} pass failed", where, t);
      // errors counts failures from both passes together and is never reset here. The third
      // failure disables both passes.
      if (errors >= 3) {
         // turn the screen effects off after repeated failures
         enabled = false;
         LaserFxGl42.LOG.error("laserfx42: screen effects switched off after {} errors", errors);
      }
   }

   private static void snapshot() {
      // Beams beyond BEAM_CAP (32) are not rendered by either pass.
      int n = Math.min(LaserBeams42.count(), BEAM_CAP);
      for (int i = 0; i < n; i++) {
         PSX[i] = LaserBeams42.startX(i);
         PSY[i] = LaserBeams42.startY(i);
         PSZ[i] = LaserBeams42.startZ(i);
         PEX[i] = LaserBeams42.endX(i);
         PEY[i] = LaserBeams42.endY(i);
         PEZ[i] = LaserBeams42.endZ(i);
         PCORE[i] = LaserBeams42.coreRadius(i);
         PINT[i] = LaserBeams42.intensity(i);
         PFP[i] = LaserBeams42.firstPerson(i);
      }
      prevCount = n;
   }

   // ---- scene pass ----------------------------------------------------------

   private static void scene(float partial) {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ == null) return;
      RenderTarget main = mc.m_91385_();
      int w = main.f_83915_;
      int h = main.f_83916_;

      int lights = buildLights();
      lastLights = lights;
      if (lights == 0) return;
      int fpPaths = buildFpPaths(w, h);
      lastFpPaths = fpPaths;

      float ambient = ambient(mc, partial);
      float dark = Mth.m_14036_(1.0F - ambient, 0.0F, 1.0F);
      lastDarkness = dark;
      // Exponent 0.8 lifts mid darkness: 0.5 becomes about 0.574.
      float darkCurve = (float) Math.pow(dark, 0.8);
      SCENE_PARAMS[0] = 0.32F + 1.05F * darkCurve;
      // Ambient 1 gives 1.0. Ambient 0.03 would give about 5.7, so it is capped at 4.5.
      SCENE_PARAMS[1] = Math.min(4.5F, 1.0F / (0.15F + 0.85F * ambient));
      SCENE_PARAMS[2] = 0.018F + 0.045F * dark;
      SCENE_PARAMS[3] = dark;                                            // darkness
      SCENE_PARAMS[4] = HAZE_PX;
      SCENE_PARAMS[5] = 0.05F + 0.08F * dark;
      SCENE_PARAMS[6] = lights;                                          // light count
      SCENE_PARAMS[7] = fpPaths;                                         // first-person path count
      SCENE_PARAMS[8] = 0.12F + 0.65F * dark;

      // PROJ · VIEW applies the view first. The inverse takes screen depth back to camera-relative
      // world space.
      PROJ_VIEW.set(PROJ).mul(VIEW);
      INV_PROJ_VIEW.set(PROJ_VIEW).invert();

      RenderTarget depthTarget = main;
      lastDepthSource = "main";
      if (Minecraft.m_91085_() && mc.f_91060_.m_109828_() != null) {
         // with shader transparency, read depth from the translucent target
         depthTarget = mc.f_91060_.m_109828_();
         lastDepthSource = "translucent";
      }

      // Nanoseconds to seconds, wrapped every 600 s so the float keeps sub-second precision.
      float time = (float) (Util.m_137569_() / 1.0E9 % 600.0);
      if (LaserFxGl42.scenePass(main, depthTarget, INV_PROJ_VIEW, time)) sceneFrames++;
   }

   // Merges beams whose starts lie within 0.6 and ends within 1.2 blocks, with the same
   // first-person flag, into at most MAX_LIGHTS camera-relative lights.
   private static int buildLights() {
      int n = 0;
      for (int i = 0; i < prevCount; i++) {
         // Positions are made camera-relative in double precision before the float cast, so
         // far-away coordinates keep their precision.
         float ax = (float) (PSX[i] - camX), ay = (float) (PSY[i] - camY), az = (float) (PSZ[i] - camZ);
         float bx = (float) (PEX[i] - camX), by = (float) (PEY[i] - camY), bz = (float) (PEZ[i] - camZ);
         boolean fp = PFP[i];
         int j = 0;
         for (; j < n; j++) {
            // Thresholds are squared distances: 0.36 = 0.6² for the starts and 1.44 = 1.2² for the
            // ends. Both must hold and the first-person flags must match.
            if (LFP[j] == fp && dist2(LA, j, ax, ay, az) < 0.36F && dist2(LB, j, bx, by, bz) < 1.44F) break;
         }
         if (j < n) {
            int k = LN[j];
            // Spread is measured against the anchor before it is averaged, so it is the new
            // start's distance from the running mean so far.
            float spread = (float) Math.sqrt(dist2(LA, j, ax, ay, az));
            // avg keeps a running mean: with k beams already merged, the anchor moves 1/(k+1) of
            // the way to the new point. For k = 1 it lands halfway, so after any number of merges
            // it equals the plain mean.
            avg(LA, j, ax, ay, az, k);
            avg(LB, j, bx, by, bz, k);
            LN[j] = k + 1;
            // Intensity, core radius and spread keep the maximum over merged beams, not the mean.
            LI[j] = Math.max(LI[j], PINT[i]);
            LR[j] = Math.max(LR[j], PCORE[i]);
            LS[j] = Math.max(LS[j], spread);
         } else if (n < MAX_LIGHTS) {
            LA[n * 3] = ax;     LA[n * 3 + 1] = ay;     LA[n * 3 + 2] = az;
            LB[n * 3] = bx;     LB[n * 3 + 1] = by;     LB[n * 3 + 2] = bz;
            LI[n] = PINT[i];
            LR[n] = PCORE[i];
            LS[n] = 0.0F;
            LFP[n] = fp;
            LN[n] = 1;
            n++;
         }
      }

      LIGHTS.clear();
      for (int j = 0; j < n; j++) {
         float ax = LA[j * 3], ay = LA[j * 3 + 1], az = LA[j * 3 + 2];
         float bx = LB[j * 3], by = LB[j * 3 + 1], bz = LB[j * 3 + 2];
         boolean fp = LFP[j];
         if (fp) {
            // move the first-person light start along the beam by up to FP_LIGHT_SKIP,
            // at most 30% of the beam length
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Guards the division by len for zero-length beams.
            if (len > 1e-3F) {
               // Skip is a fraction of the beam vector: min(2, 0.3·len)/len. For len 4 that is
               // 1.2/4 = 0.3; for len 10 it is 2/10 = 0.2.
               float skip = Math.min(FP_LIGHT_SKIP, len * 0.30F) / len;
               ax += dx * skip; ay += dy * skip; az += dz * skip;
            }
         }
         LIGHTS.put(ax).put(ay).put(az).put(LI[j]);
         LIGHTS.put(bx).put(by).put(bz).put(LR[j]);
         // Haze clamp 0.40..1.0. For example, core 0.02 alone gives 0.02 × 12.5 × 1.9 = 0.475.
         float haze = Mth.m_14036_(LR[j] * VISIBLE_PER_CORE * 1.9F + LS[j] * 0.5F, 0.40F, 1.0F);
         // tint + first-person flag + haze footprint
         LIGHTS.put(fp ? 0.5F : 1.0F).put(fp ? 0.9F : 1.15F).put(fp ? 1.0F : 0.0F).put(haze);
      }
      while (LIGHTS.position() < LIGHTS.capacity()) LIGHTS.put(0.0F);   // zero the unused tail
      LIGHTS.flip();
      return n;
   }

   private static int buildFpPaths(int w, int h) {
      int n = 0;
      FP_PATHS.clear();
      // Focal length in pixels, h/2 · m11. With a 70° vertical FOV m11 ≈ 1.43, so at h = 1080
      // focal ≈ 771 px.
      float focal = PROJ.m11() * h * 0.5F;
      for (int i = 0; i < prevCount && n < MAX_FP_PATHS; i++) {
         if (!PFP[i] || !fpPath(i, PSX[i], PSY[i], PSZ[i], PEX[i], PEY[i], PEZ[i], w, h)) continue;
         float hazeR = Mth.m_14036_(PCORE[i] * VISIBLE_PER_CORE * 1.9F, 0.40F, 1.0F);
         // Projected haze width at the start: world radius · focal · 1/w, capped at 3% of screen
         // height.
         float band0 = Math.min(h * 0.03F, hazeR * focal * SEG[2]);
         float band1 = Mth.m_14036_(hazeR * focal * SEG[5], 2.0F, h * 0.03F);
         FP_PATHS.put(SEG[0]).put(SEG[1]).put(SEG[3]).put(SEG[4]);   // screen start and end
         // The start band is never narrower than the end band.
         FP_PATHS.put(Math.max(band0, band1)).put(band1)
             .put(PINT[i] * 0.8F).put(0.0F);
         n++;
      }
      while (FP_PATHS.position() < FP_PATHS.capacity()) FP_PATHS.put(0.0F);
      FP_PATHS.flip();
      return n;
   }

   // Screen segment for a first-person beam. When the start is within 0.3 blocks of the
   // camera or the projected segment is too short, the start is placed just off the left or
   // right screen edge, on the side the start lies in view space, and the end is projected.
   private static boolean fpPath(int i, double sx, double sy, double sz, double ex, double ey, double ez, int w, int h) {
      float ax = (float) (sx - camX), ay = (float) (sy - camY), az = (float) (sz - camZ);
      float bx = (float) (ex - camX), by = (float) (ey - camY), bz = (float) (ez - camZ);
      boolean ok = projectSegment(ax, ay, az, bx, by, bz, w, h);
      float len2 = ok ? (SEG[3] - SEG[0]) * (SEG[3] - SEG[0]) + (SEG[4] - SEG[1]) * (SEG[4] - SEG[1]) : 0.0F;
      // 0.09 = 0.3² blocks². The length test is squared pixels: at h = 1080 the segment must
      // exceed 32.4 px.
      if (ok && ax * ax + ay * ay + az * az > 0.09F && len2 > h * 0.03F * (h * 0.03F)) return true;
      if (!projectPoint(bx, by, bz, w, h)) return false;
      V.set(ax, ay, az, 1.0F);
      VIEW.transform(V);
      // When the start is almost straight ahead, the beam index picks the side, so even and odd
      // beams go to opposite edges.
      float side = Math.abs(V.x) > 1e-3F ? Math.signum(V.x) : (i % 2 == 0 ? -1.0F : 1.0F);
      // 4% of the width beyond the left or right edge, so the start is just off screen.
      SEG[0] = side < 0.0F ? -0.04F * w : 1.04F * w;
      SEG[1] = 0.45F * h;
      // Fixed 1/w of about 6.67. With it, band0 in buildFpPaths usually hits its cap. For example,
      // hazeR 0.4 × focal 771 × 6.67 ≈ 2057 px, well above 32.4 px at h = 1080.
      SEG[2] = 2.0F / 0.30F;
      SEG[3] = PT[0];
      SEG[4] = PT[1];
      SEG[5] = PT[2];
      return true;
   }

   // build the screen paths and bloom — shared by the level-stage and GUI entry points
   private static boolean bloomPass() {
      Minecraft mc = Minecraft.m_91087_();
      if (mc.f_91073_ == null) return false;
      RenderTarget main = mc.m_91385_();
      int w = main.f_83915_;
      int h = main.f_83916_;
      float focal = PROJ.m11() * h * 0.5F;
      int n = 0;
      float fpMax = 0.0F;
      PATHS.clear();
      // Bloom reads the live beam list, while the scene pass reads the AFTER_SKY snapshot. The two
      // can differ within a frame.
      int count = Math.min(LaserBeams42.count(), BEAM_CAP);
      for (int i = 0; i < count && n < MAX_PATHS; i++) {
         boolean fp = LaserBeams42.firstPerson(i);
         float intensity = LaserBeams42.intensity(i);
         double sx = LaserBeams42.startX(i), sy = LaserBeams42.startY(i), sz = LaserBeams42.startZ(i);
         double ex = LaserBeams42.endX(i), ey = LaserBeams42.endY(i), ez = LaserBeams42.endZ(i);
         boolean ok;
         if (fp) {
            ok = fpPath(i, sx, sy, sz, ex, ey, ez, w, h);
            // fpMax includes first-person beams even when their path could not be projected.
            fpMax = Math.max(fpMax, intensity);
         } else {
            ok = projectSegment((float) (sx - camX), (float) (sy - camY), (float) (sz - camZ),
               (float) (ex - camX), (float) (ey - camY), (float) (ez - camZ), w, h);
         }
         if (ok) {
            // SEG is copied out here because the projectPoint calls below overwrite PT.
            float x0 = SEG[0], y0 = SEG[1], w0 = SEG[2], x1 = SEG[3], y1 = SEG[4], w1 = SEG[5];
            float ix = 0.0F, iy = 0.0F, iw = 0.0F;
            // The end is projected without near-plane clipping. It stays zero when behind the
            // camera.
            if (projectPoint((float) (ex - camX), (float) (ey - camY), (float) (ez - camZ), w, h)) {
               ix = PT[0]; iy = PT[1]; iw = PT[2];
            }
            float stx = 0.0F, sty = 0.0F, stw = 0.0F;
            // Start pixels are only filled for third-person beams. First-person starts stay zero.
            if (!fp && projectPoint((float) (sx - camX), (float) (sy - camY), (float) (sz - camZ), w, h)) {
               stx = PT[0]; sty = PT[1]; stw = PT[2];
            }
            PATHS.put(x0).put(y0).put(x1).put(y1);
            PATHS.put(w0).put(w1).put(focal).put(fp ? 1.0F : 0.0F);
            PATHS.put(ix).put(iy).put(iw).put(intensity * (fp ? FP_BLOOM_SCALE : 1.0F));
            // Core width clamp. For example, core 0.02 × 12.5 = 0.25.
            PATHS.put(stx).put(sty).put(stw).put(Mth.m_14036_(LaserBeams42.coreRadius(i) * VISIBLE_PER_CORE, 0.12F, 0.70F));
            n++;
         }
      }
      lastPaths = n;
      // With no paths, the buffer is neither padded nor flipped, and bloomPassGl is not called.
      if (n == 0) return false;
      while (PATHS.position() < PATHS.capacity()) PATHS.put(0.0F);
      PATHS.flip();

      float strength = Mth.m_14179_(lastDarkness, BLOOM_DAY, BLOOM_NIGHT);
      // The vignette applies only in the first-person camera, scaled by the brightest first-person
      // beam.
      float vignette = mc.f_91066_.m_92176_().m_90612_() ? FP_VIGNETTE * fpMax : 0.0F;
      lastVignette = vignette;
      // Cycles through 8 offsets, 0 to 49.91 in steps of 7.13.
      if (!LaserFxGl42.bloomPassGl(main, n, strength, vignette, (frameNo & 7) * 7.13F)) return false;
      bloomFrames++;
      return true;
   }

   // clips the segment to the near plane; projected px + 1/w go to SEG
   static boolean projectSegment(float ax, float ay, float az, float bx, float by, float bz, int w, int h) {
      V.set(ax, ay, az, 1.0F);
      VIEW.transform(V);
      float vax = V.x, vay = V.y, vaz = V.z;
      V.set(bx, by, bz, 1.0F);
      VIEW.transform(V);
      float vbx = V.x, vby = V.y, vbz = V.z;

      // View space looks down −z, so only points with z ≤ −0.1 are kept.
      float near = -0.1F;
      if (vaz > near && vbz > near) return false;     // entirely behind the near plane
      if (vaz > near) {
         // The divisor cannot be zero: here vaz > near and vbz ≤ near, so they differ. The same
         // holds for the mirrored branch.
         float t = (near - vaz) / (vbz - vaz);
         vax += (vbx - vax) * t;
         vay += (vby - vay) * t;
         vaz = near;
      } else if (vbz > near) {
         float t = (near - vbz) / (vaz - vbz);
         vbx += (vax - vbx) * t;
         vby += (vay - vby) * t;
         vbz = near;
      }
      if (!clip(vax, vay, vaz, w, h)) return false;
      SEG[0] = PT[0];
      SEG[1] = PT[1];
      SEG[2] = PT[2];
      if (!clip(vbx, vby, vbz, w, h)) return false;
      SEG[3] = PT[0];
      SEG[4] = PT[1];
      SEG[5] = PT[2];
      return true;
   }

   static boolean projectPoint(float x, float y, float z, int w, int h) {
      V.set(x, y, z, 1.0F);
      VIEW.transform(V);
      if (V.z > -0.1F) return false;
      return clip(V.x, V.y, V.z, w, h);
   }

   private static boolean clip(float vx, float vy, float vz, int w, int h) {
      V.set(vx, vy, vz, 1.0F);
      PROJ.transform(V);
      // The negated test also rejects a NaN w.
      if (!(V.w > 1.0e-5F)) return false;   // behind the camera or degenerate
      float inv = 1.0F / V.w;
      // Maps NDC −1..1 to 0..w and 0..h pixels, with y counted up from the bottom. screenPixel
      // flips it to y-down.
      PT[0] = (V.x * inv * 0.5F + 0.5F) * w;
      PT[1] = (V.y * inv * 0.5F + 0.5F) * h;
      PT[2] = inv;
      return Float.isFinite(PT[0]) && Float.isFinite(PT[1]);
   }

   // ---- helpers -------------------------------------------------------------

   private static float dist2(float[] a, int j, float x, float y, float z) {
      float dx = a[j * 3] - x;
      float dy = a[j * 3 + 1] - y;
      float dz = a[j * 3 + 2] - z;
      return dx * dx + dy * dy + dz * dz;
   }

   private static void avg(float[] a, int j, float x, float y, float z, int k) {
      float f = 1.0F / (k + 1);
      a[j * 3] += (x - a[j * 3]) * f;
      a[j * 3 + 1] += (y - a[j * 3 + 1]) * f;
      a[j * 3 + 2] += (z - a[j * 3 + 2]) * f;
   }

   // where a world point lands on screen (y-down px), for probes outside this class
   public static boolean screenPixel(double x, double y, double z, double[] out) {
      Minecraft mc = Minecraft.m_91087_();
      RenderTarget main = mc.m_91385_();
      // Uses the matrices from the most recent AFTER_SKY.
      if (matrices && projectPoint((float) (x - camX), (float) (y - camY), (float) (z - camZ), main.f_83915_, main.f_83916_)) {
         out[0] = PT[0];
         out[1] = main.f_83916_ - PT[1];
         return true;
      }
      return false;
   }

   private static final BlockPos.MutableBlockPos POS = new BlockPos.MutableBlockPos();

   // how lit the camera position looks, 0.03..1
   private static float ambient(Minecraft mc, float partial) {
      ClientLevel level = mc.f_91073_;
      POS.m_122178_(Mth.m_14107_(camX), Mth.m_14107_(camY), Mth.m_14107_(camZ));
      float dimAmbient = level.m_6042_().f_63838_();
      float sky = curve(level.m_45517_(LightLayer.SKY, POS), dimAmbient);
      float block = curve(level.m_45517_(LightLayer.BLOCK, POS), dimAmbient);
      // Any positive flash value counts sky light at full strength. Otherwise the scale is
      // m_104805_ · 0.95 + 0.05.
      float flash = level.m_104819_() > 0 ? 1.0F : level.m_104805_(partial) * 0.95F + 0.05F;
      float skyB = sky * flash;
      float blockB = Math.min(1.0F, block * 1.1F);
      // The brighter source plus 30% of the dimmer one, capped at 1. For example, sky 0.5 and
      // block 0.4 give 0.62.
      float lit = Math.min(1.0F, Math.max(skyB, blockB) + Math.min(skyB, blockB) * 0.3F);
      Entity cam = mc.m_91288_();
      if (cam instanceof LivingEntity living && living.m_21023_(MobEffects.f_19611_)) {
         lit = Math.max(lit, GameRenderer.m_109108_(living, partial));
      }
      float gamma = mc.f_91066_.m_231927_().m_231551_().floatValue();
      float inv = 1.0F - lit;
      // 1 − (1 − lit)⁴. For example, lit 0.5 gives 0.9375. Gamma blends from lit toward this
      // brighter value.
      float bright = 1.0F - inv * inv * inv * inv;
      // Result lies in 0.03..0.99 before the clamp.
      float a = Mth.m_14179_(gamma, lit, bright) * 0.96F + 0.03F;
      return Mth.m_14036_(a, 0.03F, 1.0F);
   }

   private static float curve(int level, float dimAmbient) {
      float f = level / 15.0F;
      // Level 15 gives 1, 0 gives 0, and 7.5 gives 0.5/2.5 = 0.2. dimAmbient then blends the
      // result toward 1.
      return Mth.m_14179_(dimAmbient, f / (4.0F - 3.0F * f), 1.0F);
   }

   private static boolean shaderPack() {
      // The lookup happens once. If the mod is absent or reflection fails, a shader pack is
      // treated as never in use for the session.
      if (!irisChecked) {
         irisChecked = true;
         try {
            if (ModList.get() != null && (ModList.get().isLoaded("oculus") || ModList.get().isLoaded("iris"))) {
               Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
               irisApi = api.getMethod("getInstance").invoke(null);
               irisInUse = api.getMethod("isShaderPackInUse");
            }
         } catch (Throwable t) {
            irisInUse = null;
         }
      }
      if (irisInUse == null) return false;
      try {
         // A null or non-Boolean result counts as no shader pack.
         return Boolean.TRUE.equals(irisInUse.invoke(irisApi));
      } catch (Throwable t) {
         return false;
      }
   }

   // mod-bus registration of the shaders and the reload listener
   @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
   public static final class Registration {
      private Registration() {}

      @SubscribeEvent
      public static void shaders(RegisterShadersEvent event) {
         LaserFxGl42.register(event);
      }

      // release the GL resources on every resource reload
      @SubscribeEvent
      public static void reloadListeners(RegisterClientReloadListenersEvent event) {
         // GL resources are released on every reload.
         event.registerReloadListener((ResourceManagerReloadListener) manager -> LaserFxGl42.release());
      }
   }
}
