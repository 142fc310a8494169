/*
 * Client-side camera and screen effects applied while the local player is the camera entity and
 * flying as the hero, as gated by flyer(). The FOV handler times each frame and eases the shared
 * speedNow and boostNow signals toward their targets. The camera-angle handler reuses that frame
 * time and those signals for banking and shake, and the GUI handler reads them to draw speed
 * streaks and a boost vignette. The public counters and last* values expose each frame's results
 * for read-outs.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronFlightCam43 {
   /**
    * Added FOV in degrees at full speed and at full boost; both together add up to 18.
    */
   static final float FOV_SPEED = 7f;
   static final float FOV_BOOST = 11f;
   static final float BANK_GAIN = 0.032f;
   static final float BANK_MAX = 10f;
   static final float BANK_FP = 0.45f;
   static final float SHAKE_SPEED = 0.07f;
   static final float SHAKE_BOOST = 0.2f;
   static final float SHAKE_BOOM = 1.1f;

   /**
    * Eased values carried between frames; out of flight their targets are zero, so they decay back
    * to rest.
    */
   private static float fovNow, bankNow, turnRate, lastYaw;
   private static long lastNanos;
   private static float speedNow, boostNow;

   public static long fovFrames, bankFrames, lineFrames;
   public static float lastFovKick, lastBank, lastSpeedK, lastBoostK;

   /**
    * Frame time measured by the FOV handler, reused by the angle handler in the same frame.
    */
   private static float fovDt;

   private IronFlightCam43() {}

   /** The local player's flight state while they are the camera entity and
    *  flying as the hero; null otherwise. */
   static IronFlightVis43 flyer() {
      Minecraft mc = Minecraft.m_91087_();
      LocalPlayer p = mc.f_91074_;
      if (p == null || mc.m_91288_() != p) return null;
      IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
      return (v != null && v.hero && v.flying) ? v : null;
   }

   /** Speed signal 0..1 from horizontal + vertical speed: 0 at 0.3 and below,
    *  1 at 1.6 and above. */
   static float speedK(IronFlightVis43 v) {
      // Combined speed; for example, sp = 0.95 gives (0.95 - 0.3) / 1.3 = 0.5.
      double sp = Math.sqrt(v.speedH * v.speedH + v.vy * v.vy);
      return Mth.m_14036_((float) ((sp - 0.3) / 1.3), 0f, 1f);
   }

   static float boostK(IronFlightVis43 v) {
      // booster 2 means full boost, states 7 and 11 give a partial 0.55, and anything else gives
      // none.
      if (v.booster == 2) return 1f;
      return (v.state == 7 || v.state == 11) ? 0.55f : 0f;
   }

   /** {active, zoom amount}; both zero out of flight. */
   public static float[] shoulderZoom() {
      IronFlightVis43 v = flyer();
      if (v == null) return new float[] {0f, 0f};
      // At full speed without boost the zoom is max(0, 0.6) = 0.6, so any boost value of at least
      // 0.6 takes over.
      return new float[] {1f, Math.max(boostK(v), 0.6f * speedK(v))};
   }

   /** HUD slots {on, booster, gear, fast, bank}; null out of flight. */
   public static float[] hud() {
      IronFlightVis43 v = flyer();
      if (v == null) return null;
      boolean dive = v.state == 7 || v.state == 11;
      return new float[] {1f, v.booster == 2 ? 1f : 0f, v.gear, dive ? 1f : 0f, bankNow};
   }

   static float ease(float dt, float seconds) {
      // Fraction of the remaining gap to close this frame, for a time constant in seconds. dt =
      // 0.05 with 0.25 s gives 1 - e^-0.2 ≈ 0.18, and dt of zero gives no movement.
      return dt <= 0f ? 0f : 1f - (float) Math.exp(-dt / seconds);
   }

   static float step() {
      long now = System.nanoTime();
      // The first call has no previous time and returns 0. The gap is capped at 0.1 s so a hitch,
      // or frames where the FOV handler returned early and step() was never called, cannot make
      // the easing jump.
      float dt = lastNanos == 0L ? 0f : Mth.m_14036_((now - lastNanos) * 1e-9f, 0f, 0.1f);
      lastNanos = now;
      return dt;
   }

   /** Widens the FOV with speed and booster. Only applied when the configured
    *  FOV was used, and added on top of what earlier handlers produced. */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void ironFlightFov43(ViewportEvent.ComputeFov e) {
      // Returning here also skips step(), so fovDt and the eased signals keep their last values
      // until the next qualifying frame.
      if (!e.usedConfiguredFov()) return;
      IronFlightVis43 v = flyer();
      fovDt = step();
      float s = v == null ? 0f : speedK(v), b = v == null ? 0f : boostK(v);
      speedNow += (s - speedNow) * ease(fovDt, 0.25f);
      // boost ramps in faster than it fades out
      boostNow += (b - boostNow) * ease(fovDt, b > boostNow ? 0.18f : 0.5f);
      // Full speed and full boost give 7 + 11 = 18 degrees. The widening eases in over 0.3 s and
      // relaxes over 0.6 s.
      float target = FOV_SPEED * speedNow + FOV_BOOST * boostNow;
      fovNow += (target - fovNow) * ease(fovDt, target > fovNow ? 0.3f : 0.6f);
      // Tiny leftovers are not applied, but fovNow still keeps decaying and is still recorded
      // below.
      if (fovNow > 0.05f) {
         e.setFOV(e.getFOV() + fovNow);
         fovFrames++;
      }
      lastFovKick = fovNow;
      lastSpeedK = speedNow;
      lastBoostK = boostNow;
   }

   /** Rolls the camera into turns (banking) and adds the flight shake/boom on
    *  top of pitch/yaw/roll. Out of flight the bank eases back to zero. */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void ironFlightAngles43(ViewportEvent.ComputeCameraAngles e) {
      Minecraft mc = Minecraft.m_91087_();
      IronFlightVis43 v = flyer();
      // A floor keeps the d / dt division below finite when fovDt is zero, for example on the
      // first frame.
      float dt = Math.max(fovDt, 0.001f);
      float yaw = e.getYaw();
      if (v == null) {
         turnRate = 0f;
         bankNow += (0f - bankNow) * ease(dt, 0.20f);
         // Keeps lastYaw current out of flight, so the first flight frame does not read the
         // accumulated yaw change as a fast turn.
         lastYaw = yaw;
         if (Math.abs(bankNow) > 0.02f) e.setRoll(e.getRoll() + bankNow);
         return;
      }
      boolean fp = mc.f_91066_.m_92176_().m_90612_();
      float d = Mth.m_14177_(yaw - lastYaw);
      lastYaw = yaw;
      turnRate += (d / dt - turnRate) * ease(dt, 0.12f);
      // The turn rate in degrees per second is scaled and capped at ±10, then reduced at low speed
      // and in first person. 200 deg/s gives 6.4, times 0.4 when at rest gives 2.56, and times
      // 0.45 in first person gives about 1.15.
      float target = Mth.m_14036_(turnRate * BANK_GAIN, -BANK_MAX, BANK_MAX)
         * (0.4f + 0.6f * Math.max(speedNow, boostNow)) * (fp ? BANK_FP : 1f);
      bankNow += (target - bankNow) * ease(dt, 0.22f);

      float pt = (float) e.getPartialTick();
      double t = IronFlightVis43.time(pt);
      // a recent sonic boom adds shake that decays exponentially
      float boom = v.boomAt == Long.MIN_VALUE ? 0f
         : (float) Math.exp(-Math.max(0.0, t - v.boomAt) / 5.0);
      // Full speed plus full boost gives 0.07 + 0.2 = 0.27 degrees of shake, which the
      // first-person factor cuts to 0.162.
      float amp = (SHAKE_SPEED * speedNow + SHAKE_BOOST * boostNow
         + SHAKE_BOOM * boom) * (fp ? 0.6f : 1f);
      double ts = System.nanoTime() * 1e-9;
      // Irregular noise from mixed sines of unrelated frequencies.
      float n1 = (float) (Math.sin(ts * 71.0) * 0.55 + Math.sin(ts * 113.0 + 1.3) * 0.45);
      float n2 = (float) (Math.sin(ts * 83.0 + 0.7) * 0.6 + Math.sin(ts * 131.0 + 2.1) * 0.4);
      float n3 = (float) Math.sin(ts * 97.0 + 2.9);
      e.setPitch(e.getPitch() + amp * n1);
      e.setYaw(e.getYaw() + amp * 0.6f * n2);
      e.setRoll(e.getRoll() + bankNow + amp * 0.8f * n3);
      lastBank = bankNow;
      bankFrames++;
   }

   static float hash(int i, int k) {
      // Depends only on the streak index i and the channel k, so each streak keeps the same angle,
      // speed and size every frame. The result lies in 0..1 in 65536 steps.
      int h = i * 374761393 + k * 668265263;
      h = (h ^ (h >>> 13)) * 1274126177;
      return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
   }

   /** Screen-space speed lines while flying fast: additive radial streaks,
    *  plus a dark edge vignette while boosting. */
   @SubscribeEvent(priority = EventPriority.LOW)
   public static void ironFlightLines43(RenderGuiEvent.Pre e) {
      var mc = Minecraft.m_91087_();
      if (mc.f_91066_.f_92062_ || flyer() == null) return;
      // Maps speedNow from 0.25..1 onto 0..1, so slow flight draws no streaks.
      float k = Math.max(speedNow - 0.25f, 0f) / 0.75f;
      float b = boostNow;
      if (k < 0.02f && b < 0.02f) return;
      GuiGraphics g = e.getGuiGraphics();
      int w = g.m_280182_(), h = g.m_280206_();
      // half is the distance from the screen centre to a corner, and streak radii and lengths
      // scale with it.
      float cx = w * 0.5f, cy = h * 0.5f, half = (float) Math.sqrt(cx * cx + cy * cy);
      double t = System.nanoTime() * 1e-9;
      RenderSystem.enableBlend();
      RenderSystem.disableDepthTest();
      RenderSystem.disableCull();
      RenderSystem.setShader(GameRenderer::m_172811_);
      Matrix4f m = g.m_280168_().m_85850_().m_252922_();
      BufferBuilder buf = Tesselator.m_85913_().m_85915_();
      if (b > 0.02f) { // dark edge vignette while boosting
         RenderSystem.defaultBlendFunc();
         buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
         float a = 0.30f * b;
         // The vignette band reaches inward by 22% of the smaller screen dimension.
         float in = Math.min(w, h) * 0.22f;
         // Each call draws one trapezoid from a screen edge to the inner rectangle. It is opaque
         // at the edge and transparent on the inside.
         edge(buf, m, 0, 0, w, 0, w - in, in, in, in, a);
         edge(buf, m, w, h, 0, h, in, h - in, w - in, h - in, a);
         edge(buf, m, 0, h, 0, 0, in, in, in, h - in, a);
         edge(buf, m, w, 0, w, h, w - in, h - in, w - in, in, a);
         BufferUploader.m_231202_(buf.m_231175_());
      }
      RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,
         com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE); // additive streaks
      buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
      int n = 34;
      float lk = Math.max(k, b);
      for (int i = 0; i < n; i++) {
         float ang = hash(i, 1) * 6.2831855f;
         float speed = 1.4f + 1.6f * hash(i, 2) + 1.6f * b; // phase cycles per second, faster with boost
         // Phase runs from 0 to 1 and wraps, which moves the streak outward from 0.46 to 1.08 of
         // half and then restarts it.
         float ph = (float) ((t * speed + hash(i, 3)) % 1.0);
         float r0 = half * (0.46f + 0.62f * ph);
         float len = half * (0.10f + 0.14f * hash(i, 4)) * (0.6f + 0.8f * b);
         // Fades in over the first sixth of the phase and out linearly toward the end. At ph = 0.5
         // the factor is 0.5.
         float a = lk * (0.10f + 0.16f * b) * (1f - ph) * Math.min(1f, ph * 6f);
         if (a < 0.004f) continue;
         // (px, py) is perpendicular to the streak direction (dx, dy) and sets its width.
         float dx = Mth.m_14031_(ang), dy = -Mth.m_14089_(ang), px = -dy, py = dx;
         float wd = 0.6f + 0.7f * hash(i, 5);
         float x0 = cx + dx * r0, y0 = cy + dy * r0;
         float x1 = cx + dx * (r0 + len), y1 = cy + dy * (r0 + len);
         // The inner end is narrow (0.2 of the width) and transparent, while the outer end is full
         // width with alpha a, which gives a tapered streak.
         buf.m_252986_(m, x0 + px * wd * 0.2f, y0 + py * wd * 0.2f, 0f).m_85950_(0.85f, 0.95f, 1f, 0f).m_5752_();
         buf.m_252986_(m, x0 - px * wd * 0.2f, y0 - py * wd * 0.2f, 0f).m_85950_(0.85f, 0.95f, 1f, 0f).m_5752_();
         buf.m_252986_(m, x1 - px * wd, y1 - py * wd, 0f).m_85950_(0.85f, 0.95f, 1f, a).m_5752_();
         buf.m_252986_(m, x1 + px * wd, y1 + py * wd, 0f).m_85950_(0.85f, 0.95f, 1f, a).m_5752_();
      }
      BufferUploader.m_231202_(buf.m_231175_());
      // Puts the blend function and depth and cull state back to their defaults for the GUI drawn
      // after this handler.
      RenderSystem.defaultBlendFunc();
      RenderSystem.enableCull();
      RenderSystem.enableDepthTest();
      RenderSystem.disableBlend();
      lineFrames++;
   }

   static void edge(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                    float x2, float y2, float x3, float y3, float a) {
      // Vertices go outer start, inner end, inner start, outer end, which traces the trapezoid's
      // perimeter. Outer corners get alpha a and inner corners get zero.
      b.m_252986_(m, x0, y0, 0f).m_85950_(0.01f, 0.03f, 0.08f, a).m_5752_();
      b.m_252986_(m, x3, y3, 0f).m_85950_(0.01f, 0.03f, 0.08f, 0f).m_5752_();
      b.m_252986_(m, x2, y2, 0f).m_85950_(0.01f, 0.03f, 0.08f, 0f).m_5752_();
      b.m_252986_(m, x1, y1, 0f).m_85950_(0.01f, 0.03f, 0.08f, a).m_5752_();
   }
}
