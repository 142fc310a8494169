/*
 * Draws a golden aura around players by recording view-space vertices into a shared static buffer
 * while player render layers run, then drawing them in one blended batch. record inflates a copy
 * of the player model and captures its quads through ShellSink, which re-shades them with rim
 * light. It then adds camera-facing glow ribbons along each body part, sparkles, and, while
 * casting, sparks and bloom dots. submit sorts the recorded players farthest first and draws each
 * one's vertex range through Fx.AURA, and beginFrame counts and discards anything left
 * unsubmitted. arm instead draws the first-person arm straight into the event's buffer. Nearly all
 * scratch state is static and shared between these methods.
 */
package dev.brivilia.solar26;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IPlayerModel;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.client.SuitRelief26;
import dev.brivilia.ultimate26.Ultimate26Client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class SolarAuraFx {
   /**
    * Starting palette. heroColors(0) recomputes exactly these gold, core and warm values; for
    * example 0.76862746 + (0.8862745 − 0.76862746) × 0.35 gives WARM_G. So the live copies below
    * return to them after a flare.
    */
   private static final float GOLD_R = (255.0F) / 255.0F;
   private static final float GOLD_G = 0.76862746F;
   private static final float GOLD_B = (61.0F) / 255.0F;
   private static final float CORE_R = (255.0F) / 255.0F;
   private static final float CORE_G = (226.0F) / 255.0F;
   private static final float CORE_B = (122.0F) / 255.0F;
   private static final float WARM_G = 0.80980396F;
   private static final float WARM_B = 0.32294118F;
   private static final float FLARE_G = 0.93F;
   private static final float FLARE_B = 0.62F;
   private static final float FLARE_CORE_G = 0.99F;
   private static final float FLARE_CORE_B = 0.9F;
   /**
    * Live palette read by gold, warm, dot, star and ShellSink. heroColors rewrites all eight
    * values, so the last call decides the colour until record or arm resets it to white 0.
    */
   private static float gR = GOLD_R;
   private static float gG = GOLD_G;
   private static float gB = GOLD_B;
   private static float cR = CORE_R;
   private static float cG = CORE_G;
   private static float cB = CORE_B;
   private static float wG = WARM_G;
   private static float wB = WARM_B;
   /**
    * Out-parameter for Ultimate26Client.castFx. Slot 0 is passed on as the cast age, slot 1 is the
    * cast strength and slot 2 the flare. The values are read only when castFx returns true.
    */
   private static final float[] CAST = new float[4];
   /**
    * Atlas coordinates. The streak strip spans RAY_U0..RAY_U1 across, with v running from 0.25 at
    * the tail to 0 at the head. The dot and star sprites share one u range and sit in the upper
    * and lower halves in v.
    */
   private static final float RAY_U0 = 1.0F / 256.0F;
   private static final float RAY_U1 = 63.0F / 256.0F;
   private static final float DOT_U0 = 64.0F / 256.0F;
   private static final float DOT_V0 = 0.0F / 128.0F;
   private static final float DOT_U1 = 0.75F;
   private static final float DOT_V1 = 0.5F;
   /**
    * u columns for ribbons and shell. Outer ribbon edges sample U_OUT and inner edges U_IN. The
    * shell surface and the ribbon cap filler use U_MID. v scrolls along the length.
    */
   private static final float U_OUT = 0.75390625F;
   private static final float U_IN = 0.82421875F;
   private static final float U_MID = 0.87109375F;
   private static final float STAR_U0 = 64.0F / 256.0F;
   private static final float STAR_V0 = 0.5F;
   private static final float STAR_U1 = 0.75F;
   private static final float STAR_V1 = 1.0F;
   /**
    * Distance per texture repeat along a ribbon or up the shell; ribbon, shade and grid divide by
    * the literal 1.6.
    */
   private static final float TILE = 1.6F;
   /**
    * flow = time × 0.012 mod 1, so the scrolling texture completes a cycle every 1/0.012 ≈ 83.3
    * units of time.
    */
   private static final double FLOW_RATE = 0.012;
   /**
    * breath = 0.5 + 0.5·sin(time × 0.1 + salt × 0.37). It stays in [0, 1], repeats every 2π/0.1 ≈
    * 62.8 units of time and is phase-shifted per player.
    */
   private static final double BREATH_RATE = 0.1;
   /**
    * Shell shading weights for third-person players, which record passes as literals. The tint
    * part lights the whole shell; the rim part scales with ShellSink.rim.
    */
   private static final float TINT_OVER = 0.05F;
   private static final float TINT_ADD = 0.04F;
   private static final float RIM_OVER = 0.6F;
   private static final float RIM_ADD = 0.18F;
   /**
    * SUB is the 3×3 subdivision that split uses, and ROUND the largest normal bend of a rounded
    * face. GRID holds 6 floats for each of the 4×4 grid points, and GV holds their v coordinate.
    */
   private static final int SUB = 3;
   private static final float ROUND = 1.6F;
   private static final float[] GRID = new float[96];
   private static final float[] GV = new float[16];
   /**
    * Ribbon alpha and additive weights at level 1, and the outward glow per part before halo
    * scales it by grow. INNER puts the inner edge at 85% of the projected half-width.
    */
   private static final float BAND_OVER = 0.72F;
   private static final float BAND_ADD = 0.1F;
   private static final float GLOW_HEAD = 0.19F;
   private static final float GLOW_BODY = 0.21F;
   private static final float GLOW_LIMB = 0.16F;
   private static final float INNER = 0.85F;
   /**
    * At most 12 sparkles per player, at level 1 with full particles within 24 units. Sparks and
    * sparkles are skipped from 48 units away.
    */
   private static final int SPARKS = 12;
   private static final float SPARK_DIST = 48.0F;
   /**
    * First-person arm weights used by arm: a thin glow, no tint, and rim weights of 0.7/0.12
    * instead of 0.6/0.18.
    */
   private static final float FP_GLOW = 0.06F;
   private static final float FP_BAND_OVER = 0.55F;
   private static final float FP_BAND_ADD = 0.08F;
   private static final float FP_TINT_OVER = 0.0F;
   private static final float FP_TINT_ADD = 0.0F;
   private static final float FP_RIM_OVER = 0.7F;
   private static final float FP_RIM_ADD = 0.12F;
   /**
    * Suit inflation in pixels. It is the base of shellGrow and also the 0.32 padding in the ribbon
    * half-widths (2.32, 4.32, armHalf).
    */
   private static final float SUIT = 0.32F;
   /**
    * Shell inflation rules. shellGrow adds SHELL_GAP to the suit inflation and clamps the sum to
    * [SHELL_GROW, MAX_GROW]. The head uses its own HEAD_GROW, and the first-person arm model uses
    * HAND_GROW.
    */
   public static final float HEAD_GROW = 0.62F;
   public static final float HAND_GROW = 0.15F;
   static final float SHELL_GAP = 0.05F;
   static final float MAX_GROW = 1.2F;
   public static final float SHELL_GROW = 0.73F;
   /**
    * Head ribbon half-width in pixels, passed to axes as 4.5.
    */
   private static final float HEAD_HALF = 4.5F;
   /**
    * Aura levels below this draw nothing. The same cut-off decides whether sparkles use the solar
    * level.
    */
   private static final float MIN_LEVEL = 0.004F;
   /**
    * Per-frame limits: 16 recorded players, recording only within 160 units of the view origin,
    * and the shell only within 64.
    */
   private static final int MAX_HEROES = 16;
   private static final float MAX_DIST = 160.0F;
   private static final float SHELL_DIST = 64.0F;
   /**
    * Each player may write at most 4096 vertices into a 65536-vertex buffer of 9 floats each (x,
    * y, z, r, g, b, a, u, v). VB therefore holds 65536 × 9 = 589824 floats.
    */
   private static final int HERO_VERTS = 4096;
   private static final int CAP = 65536;
   private static final int STRIDE = 9;
   private static final float[] VB = new float[589824];
   /**
    * Vertices buffered in VB since the last submit or beginFrame.
    */
   private static int vcount = 0;
   /**
    * Upper bound that room() checks: 65536 between players, and vcount + 4096 while one player
    * records.
    */
   private static int heroLimit = 65536;
   /**
    * Non-null only inside arm. While it is set, emit writes straight to it and room() stops
    * limiting.
    */
   private static VertexConsumer direct;
   /**
    * Per-frame tallies that submit copies into SolarAbsorbFx.
    */
   private static int heroesThisFrame = 0;
   private static int sparklesThisFrame = 0;
   private static boolean fadingThisFrame = false;
   /**
    * countAuraFrame compares these two, so a frame is counted once even when both submit and arm
    * report it.
    */
   private static long frameSerial;
   private static long countedFrame = -1L;
   /**
    * Per-player slots in record order: first vertex, vertex count and view distance. submit fills
    * HERO_ORDER with the slots sorted farthest first.
    */
   private static final int[] HERO_START = new int[16];
   private static final int[] HERO_COUNT = new int[16];
   private static final float[] HERO_DIST = new float[16];
   private static final int[] HERO_ORDER = new int[16];
   /**
    * Polyline store for 6 body parts (0 head, 1 torso, 2 and 3 arms, 4 and 5 legs), with up to 6
    * points each, indexed part × 6 + point.
    */
   private static final int PARTS = 6;
   private static final int PTS = 6;
   /**
    * Point positions in view space. PE is 1 for body points that take the part's width and 0 for
    * cap tips. PA is the point's alpha, 0 at caps so ribbons fade out.
    */
   private static final float[] PX = new float[36];
   private static final float[] PY = new float[36];
   private static final float[] PZ = new float[36];
   private static final float[] PE = new float[36];
   private static final float[] PA = new float[36];
   /**
    * Side direction and projected half-width per point. ribbon writes them and sparkles reads them
    * back to place sparkles on the same band.
    */
   private static final float[] SX = new float[36];
   private static final float[] SY = new float[36];
   private static final float[] SZ = new float[36];
   private static final float[] SE = new float[36];
   /**
    * Point count per part. halo zeroes all six first, so hidden parts keep 0 and ribbon and
    * sparkles skip them.
    */
   private static final int[] PN = new int[6];
   /**
    * Part-local X and Z axes in view space (3 floats per part) and half-sizes in units. Together
    * they measure how wide a part looks across a given direction.
    */
   private static final float[] AX = new float[18];
   private static final float[] AZ = new float[18];
   private static final float[] HX = new float[6];
   private static final float[] HZ = new float[6];
   /**
    * Ribbon scratch for one part: outer-left, inner-left, inner-right and outer-right edge points
    * at 3 floats per point, plus a v coordinate and an alpha per point.
    */
   private static final float[] BL = new float[18];
   private static final float[] BI = new float[18];
   private static final float[] BJ = new float[18];
   private static final float[] BR = new float[18];
   private static final float[] BV = new float[6];
   private static final float[] BA = new float[6];
   /**
    * BASE is the current player's model matrix, and UPPER is BASE plus the body bend for head and
    * arms. PART is the current part's matrix and LOWER the bent lower limb. T is the shared output
    * vector.
    */
   private static final Matrix4f BASE = new Matrix4f();
   private static final Matrix4f UPPER = new Matrix4f();
   private static final Matrix4f PART = new Matrix4f();
   private static final Matrix4f LOWER = new Matrix4f();
   private static final Matrix4f SAVED_MV = new Matrix4f();
   private static final Vector3f T = new Vector3f();
   /**
    * Bend values from the player animation, read once per player by readBends. The X component is
    * the bend axis angle and Y the bend amount; the torso values include the body's.
    */
   private static boolean bendActive;
   private static float bodyAxis;
   private static float bodyBend;
   private static float torsoAxis;
   private static float torsoBend;
   private static final float[] LIMB_AXIS = new float[4];
   private static final float[] LIMB_BEND = new float[4];
   /**
    * World up expressed in view space, set by viewUp; it defaults to +Y.
    */
   private static float upX;
   private static float upY = 1.0F;
   private static float upZ;
   /**
    * First-person arm models, built lazily. handFailed stops retries until reset, and prepFailed
    * disables prepFirstPerson.
    */
   private static PlayerModel<AbstractClientPlayer> handWide;
   private static PlayerModel<AbstractClientPlayer> handSlim;
   private static boolean handFailed;
   private static boolean prepFailed;
   /**
    * Chest point in view space, set by chest and used by bloom and castSparks.
    */
   private static float chX;
   private static float chY;
   private static float chZ;

   private SolarAuraFx() {
   }

   /**
    * Builds the shell mesh: the standard player mesh inflated by grow, with the "head" part
    * defined again as an 8×8×8 cube inflated by headGrow, on a 64×64 texture.
    */
   static LayerDefinition shellMesh(boolean slim, float grow, float headGrow) {
      MeshDefinition mesh = PlayerModel.m_170825_(new CubeDeformation(grow), slim);
      PartDefinition root = mesh.m_171576_();
      root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(headGrow)), PartPose.f_171404_);
      return LayerDefinition.m_171565_(mesh, 64, 64);
   }

   static float shellGrow() {
      // Inflation = 0.32 + maxDisplacement × 16 + 0.05, clamped to [0.73, 1.2], and NaN or
      // infinite input gives 0.73. For example, maxDisplacement 0.04 gives 0.32 + 0.64 + 0.05 =
      // 1.01, while 0.02 gives 0.69, which is raised to 0.73.
      float suit = 0.32F + SuitRelief26.maxDisplacement * 16.0F;
      float relief = suit + 0.05F;
      if (!Float.isFinite(relief)) {
         return 0.73F;
      } else {
         return Math.min(1.2F, Math.max(0.73F, relief));
      }
   }

   /**
    * Starts a frame. It bumps frameSerial, counts and drops any vertices submit never drew, clears
    * the per-frame tallies, and records the aura level and mode of mc.f_91074_ for SolarAbsorbFx.
    */
   static void beginFrame(Minecraft mc) {
      ++frameSerial;
      // Vertices left over from a frame that was never submitted.
      if (vcount > 0) {
         ++SolarAbsorbFx.auraStaleFrames;
         vcount = 0;
      }

      heroesThisFrame = 0;
      heroLimit = 65536;
      sparklesThisFrame = 0;
      fadingThisFrame = false;
      if (mc.f_91074_ != null) {
         float level = Solar26Client.auraLevel(mc.f_91074_, mc.m_91296_());
         int mode = Solar26Client.auraMode(mc.f_91074_);
         SolarAbsorbFx.lastAuraLevel = level;
         SolarAbsorbFx.lastAuraMode = mode;
         // Modes 2, 1 and 0 are counted separately, and only while the level is positive; other
         // modes are not counted.
         if (level > 0.0F) {
            if (mode == 2) {
               ++SolarAbsorbFx.auraFadeFrames;
            } else if (mode == 1) {
               ++SolarAbsorbFx.auraGrowFrames;
            } else if (mode == 0) {
               ++SolarAbsorbFx.auraHoldFrames;
            }
         }
      }

   }

   /**
    * Draws everything record buffered this frame, in one batch. With no vertices or no players it
    * only updates the tallies.
    */
   static void submit(Minecraft mc) {
      // The counts are copied and cleared before drawing, so the buffer reads as empty afterwards
      // even if drawing throws.
      int n = vcount;
      int heroes = heroesThisFrame;
      vcount = 0;
      heroesThisFrame = 0;
      heroLimit = 65536;
      SolarAbsorbFx.lastAuraHeroes = heroes;
      SolarAbsorbFx.lastSparkleCount = sparklesThisFrame;
      SolarAbsorbFx.lastAuraQuads = n / 4;
      if (SolarAbsorbFx.lastAuraQuads > SolarAbsorbFx.maxAuraQuads) {
         SolarAbsorbFx.maxAuraQuads = SolarAbsorbFx.lastAuraQuads;
      }

      SolarAbsorbFx.lastRayCount = 0;
      SolarAbsorbFx.streamsLastFrame = 0;
      SolarAbsorbFx.lastMoteCount = 0;
      SolarAbsorbFx.lastDirectionSpread = 0.0F;
      if (n != 0 && heroes != 0) {
         // Sort heroes farthest first so the blended aura draws back to front.
         for(int i = 0; i < heroes; ++i) {
            int k = i;

            while(k > 0 && HERO_DIST[HERO_ORDER[k - 1]] < HERO_DIST[i]) {
               HERO_ORDER[k] = HERO_ORDER[k - 1];
               --k;
            }

            HERO_ORDER[k] = i;
         }

         // Vertices are already in view space, so draw with an identity model-view.
         Matrix4f mv = RenderSystem.getModelViewStack().m_85850_().m_252922_();
         SAVED_MV.set(mv);
         mv.identity();
         RenderSystem.applyModelViewMatrix();

         try {
            // Vertices go out in sorted player order, each player's contiguous range
            // HERO_START..+HERO_COUNT. The batch is ended once, after the last player.
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            VertexConsumer out = buffers.m_6299_(SolarAuraFx.Fx.AURA);
            int h = 0;

            while(true) {
               if (h >= heroes) {
                  buffers.m_109912_(SolarAuraFx.Fx.AURA);
                  break;
               }

               int hero = HERO_ORDER[h];
               int i = HERO_START[hero];

               for(int end = HERO_START[hero] + HERO_COUNT[hero]; i < end; ++i) {
                  int o = i * 9;
                  // Every vertex gets the same overlay, packed light and normal (0, 1, 0); only
                  // position, colour and uv vary.
                  out.m_5954_(VB[o], VB[o + 1], VB[o + 2], VB[o + 3], VB[o + 4], VB[o + 5], VB[o + 6], VB[o + 7], VB[o + 8], OverlayTexture.f_118083_, 15728880, 0.0F, 1.0F, 0.0F);
               }

               ++h;
            }
         } finally {
            mv.set(SAVED_MV);
            RenderSystem.applyModelViewMatrix();
         }

         // frames and auraFadeDrawFrames count only frames that actually drew.
         ++SolarAbsorbFx.frames;
         if (fadingThisFrame) {
            ++SolarAbsorbFx.auraFadeDrawFrames;
         }

         countAuraFrame();
      }
   }

   /**
    * Drops buffered vertices and the cached hand models, so handModel rebuilds them and may retry
    * after an earlier failure. prepFailed stays as it was.
    */
   static void reset() {
      vcount = 0;
      heroesThisFrame = 0;
      heroLimit = 65536;
      direct = null;
      handWide = null;
      handSlim = null;
      handFailed = false;
   }

   private static void countAuraFrame() {
      if (countedFrame != frameSerial) {
         countedFrame = frameSerial;
         ++SolarAbsorbFx.auraFrames;
      }

   }

   // Perspective projections have m33 near zero; orthographic (GUI) passes do not.
   private static boolean worldPass() {
      // Orthographic projections have m33 equal to 1, so 0.5 separates the two kinds.
      return Math.abs(RenderSystem.getProjectionMatrix().m33()) < 0.5F;
   }

   // Shifts the palette from gold toward white as the flare rises.
   private static void heroColors(float white) {
      // k clamps white to [0, 1], and each channel moves linearly with it. At k = 1, cG =
      // 0.8862745 + 0.10372549 = 0.99 and cB = 0.9. Warm always sits 35% of the way from gold to
      // core.
      float k = white < 0.0F ? 0.0F : (white > 1.0F ? 1.0F : white);
      gR = 1.0F;
      gG = 0.76862746F + 0.12909804F * k;
      gB = 0.23921569F + 0.30462748F * k;
      cR = 1.0F;
      cG = 0.8862745F + 0.10372549F * k;
      cB = 0.47843137F + 0.4215686F * k;
      wG = gG + (cG - gG) * 0.35F;
      wB = gB + (cB - gB) * 0.35F;
   }

   /**
    * Records one player for submit. It checks visibility, level, render pass, the player and
    * vertex budgets and distance, then emits back bloom, shell, ribbons, sparks and sparkles, and
    * front bloom in that order. Fx.AURA does not re-sort quads, so this order is also the draw
    * order within the player.
    */
   static void record(PlayerModel<AbstractClientPlayer> shell, PlayerModel<AbstractClientPlayer> parent, PoseStack pose, AbstractClientPlayer player, float partial, boolean slim) {
      if (!player.m_20145_() && !player.m_5833_()) {
         float solar = Solar26Client.auraLevel(player, partial);
         // castFx fills CAST. level is the larger of solar and cast, so casting alone can light
         // the aura.
         boolean casting = Ultimate26Client.castFx(player, partial, CAST);
         float cast = casting ? CAST[1] : 0.0F;
         float flare = casting ? CAST[2] : 0.0F;
         float castAge = casting ? CAST[0] : -1.0F;
         float level = Math.max(solar, cast);
         if (!(level < 0.004F)) {
            // Passes that fail worldPass are counted and skipped.
            if (!worldPass()) {
               ++SolarAbsorbFx.auraOtherPasses;
            } else if (heroesThisFrame < 16 && vcount + 4096 <= 65536) {
               Matrix4f model = pose.m_85850_().m_252922_();
               // The distance is the length of the matrix translation, that is, how far the model
               // origin lies from the view origin. Players past 160 are dropped without using a
               // slot.
               float dist = Mth.m_14116_(model.m30() * model.m30() + model.m31() * model.m31() + model.m32() * model.m32());
               if (!(dist > 160.0F)) {
                  Minecraft mc = Minecraft.m_91087_();
                  boolean self = player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
                  // Claims a slot and caps this player's writes at vcount + 4096; starting at
                  // vcount 8190, for example, the limit is 12286.
                  int hero = heroesThisFrame++;
                  int before = vcount;
                  heroLimit = vcount + 4096;
                  double time = (double)player.m_9236_().m_46467_() + (double)partial;
                  // salt (entity id & 255) gives each player its own breath phase and its own hash
                  // keys for sparks and sparkles.
                  int salt = player.m_19879_() & 255;
                  float breath = 0.5F + 0.5F * (float)Math.sin(time * BREATH_RATE + salt * 0.37);
                  // Order matters: BASE, bends, view up and palette must be set before chest,
                  // shell, halo and sparkles read them.
                  BASE.set(model);
                  readBends(player);
                  viewUp();
                  heroColors(flare);
                  // Example: cast 1 and flare 1 give boost 2.45, and shellLevel min(1.45, 1 × 1.6)
                  // = 1.45.
                  float boost = 1.0F + 0.55F * cast + 0.9F * flare;
                  float shellLevel = Math.min(1.45F, level * (1.0F + 0.25F * cast + 0.35F * flare));
                  // chest must run before either bloom call. The back bloom is emitted first, so
                  // it lies under the shell.
                  if (casting) {
                     chest(parent.f_102810_);
                     bloom(cast, flare, time, true);
                  }

                  // Shell failures are counted and swallowed so the ribbons still draw. sink.end
                  // in finally flushes whatever quads were captured.
                  if (dist < 64.0F) {
                     ShellSink sink = SolarAuraFx.ShellSink.INSTANCE;
                     sink.begin(shellLevel, breath, time, 0.05F, 0.04F, 0.6F, 0.18F, BASE, 1.5F);

                     try {
                        syncShell(shell, parent);
                        renderShell(shell, pose, slim);
                     } catch (RuntimeException e) {
                        ++SolarAbsorbFx.auraFailures;
                     } finally {
                        sink.end();
                     }
                  }

                  // halo fills PN, SX and SE, which sparkles reads below, so it must run first.
                  halo(parent, level, breath, time, slim, boost);
                  // Sparks and sparkles are left out for self and from 48 units away. scale is 1,
                  // 0.6 or 0.3 according to the particle setting.
                  if (!self && dist < 48.0F) {
                     float scale = ((ParticleStatus)mc.f_91066_.m_231929_().m_231551_()) == ParticleStatus.ALL ? 1.0F : (((ParticleStatus)mc.f_91066_.m_231929_().m_231551_()) == ParticleStatus.DECREASED ? 0.6F : 0.3F);
                     if (casting) {
                        castSparks(cast, flare, castAge, time, salt, dist, scale);
                     }

                     // Sparkles are skipped only while casting with solar at or below the cut-off.
                     if (solar > 0.004F || !casting) {
                        sparkles(solar > 0.004F ? solar : level, time, salt, dist, scale);
                     }
                  }

                  if (casting) {
                     bloom(cast, flare, time, false);
                     ++Ultimate26Client.chargeFxFrames;
                     ++Ultimate26Client.auraFrames;
                     Ultimate26Client.lastAuraAlpha = cast;
                     Ultimate26Client.lastGlow = cast;
                     Ultimate26Client.lastFlare = flare;
                  }

                  // Restores the base palette for later players and for arm.
                  heroColors(0.0F);
                  // A player in mode 2 marks the frame for auraFadeDrawFrames.
                  if (Solar26Client.auraMode(player) == 2) {
                     fadingThisFrame = true;
                  }

                  // The player's range is stored after all its emits, and heroLimit returns to
                  // 65536 for code outside record.
                  HERO_START[hero] = before;
                  HERO_COUNT[hero] = vcount - before;
                  HERO_DIST[hero] = dist;
                  heroLimit = 65536;
                  SolarAbsorbFx.lastChestGlow = level;
                  SolarAbsorbFx.lastHeroVertices = vcount - before;
                  if (SolarAbsorbFx.lastHeroVertices > SolarAbsorbFx.maxHeroVertices) {
                     SolarAbsorbFx.maxHeroVertices = SolarAbsorbFx.lastHeroVertices;
                  }

                  ++SolarAbsorbFx.auraHeroFrames;
                  ++Solar26Client.solarFxFrames;
               }
            } else {
               ++SolarAbsorbFx.auraBudgetSkips;
            }
         }
      }
   }

   /**
    * Clears every bend value first. A player without an active animation, with bending disabled,
    * or whose lookup throws therefore gets no bend, and bendActive gates every later use.
    */
   private static void readBends(AbstractClientPlayer player) {
      bendActive = false;
      bodyAxis = bodyBend = torsoAxis = torsoBend = 0.0F;

      for(int i = 0; i < 4; ++i) {
         LIMB_AXIS[i] = LIMB_BEND[i] = 0.0F;
      }

      try {
         AnimationApplier anim = player instanceof IAnimatedPlayer animated ? animated.playerAnimator_getAnimation() : null;
         if (anim != null && anim.isActive() && Helper.isBendEnabled()) {
            Vec3f torso = anim.get3DTransform("torso", TransformType.BEND, Vec3f.ZERO);
            Vec3f body = anim.get3DTransform("body", TransformType.BEND, Vec3f.ZERO);
            bodyAxis = body.getX();
            bodyBend = body.getY();
            // Torso values are summed with body values; syncShell bends the shell torso by these
            // sums.
            torsoAxis = torso.getX() + bodyAxis;
            torsoBend = torso.getY() + bodyBend;
            limbBend(anim, "rightArm", 0);
            limbBend(anim, "leftArm", 1);
            limbBend(anim, "rightLeg", 2);
            limbBend(anim, "leftLeg", 3);
            bendActive = true;
         }

      } catch (Throwable t) {
         ++SolarAbsorbFx.auraBendFailures;
         bendActive = false;
      }
   }

   private static void limbBend(AnimationApplier anim, String name, int slot) {
      Vec3f v = anim.get3DTransform(name, TransformType.BEND, Vec3f.ZERO);
      LIMB_AXIS[slot] = v.getX();
      LIMB_BEND[slot] = v.getY();
   }

   /**
    * Copies parent state into the shared shell with parent.m_102872_ and copies each part's
    * f_104207_ flag, which shellPart and halo test before drawing. It then applies or clears the
    * bend on the torso and limbs.
    */
   private static void syncShell(PlayerModel<AbstractClientPlayer> shell, PlayerModel<AbstractClientPlayer> parent) {
      parent.m_102872_(shell);
      shell.f_102808_.f_104207_ = parent.f_102808_.f_104207_;
      shell.f_102810_.f_104207_ = parent.f_102810_.f_104207_;
      shell.f_102811_.f_104207_ = parent.f_102811_.f_104207_;
      shell.f_102812_.f_104207_ = parent.f_102812_.f_104207_;
      shell.f_102813_.f_104207_ = parent.f_102813_.f_104207_;
      shell.f_102814_.f_104207_ = parent.f_102814_.f_104207_;

      try {
         IBendHelper bend = IBendHelper.INSTANCE;
         shellBend(bend, shell.f_102810_, torsoAxis, torsoBend);
         shellBend(bend, shell.f_102811_, LIMB_AXIS[0], LIMB_BEND[0]);
         shellBend(bend, shell.f_102812_, LIMB_AXIS[1], LIMB_BEND[1]);
         shellBend(bend, shell.f_102813_, LIMB_AXIS[2], LIMB_BEND[2]);
         shellBend(bend, shell.f_102814_, LIMB_AXIS[3], LIMB_BEND[3]);
      } catch (Throwable t) {
         ++SolarAbsorbFx.auraBendFailures;
      }

   }

   private static void shellBend(IBendHelper bend, ModelPart part, float axis, float angle) {
      // Bends only when animation bending is active and the angle exceeds 1e-4; otherwise it calls
      // bend with null. Either way, each part gets exactly one bend call per record.
      if (bendActive && Math.abs(angle) > 1.0E-4F) {
         bend.bend(part, axis, angle);
      } else {
         bend.bend(part, null);
      }

   }

   /**
    * Emits the shell parts into the sink together with their pixel sizes, so ShellSink can
    * recognise full per-texel cubes. Arms are 3 pixels wide on slim models and 4 otherwise.
    */
   private static void renderShell(PlayerModel<AbstractClientPlayer> shell, PoseStack pose, boolean slim) {
      ShellSink sink = SolarAuraFx.ShellSink.INSTANCE;
      int arm = slim ? 3 : 4;
      shellPart(sink, shell.f_102810_, pose, 8, 12, 4);
      shellPart(sink, shell.f_102813_, pose, 4, 12, 4);
      shellPart(sink, shell.f_102814_, pose, 4, 12, 4);
      // Head and arms follow the body bend. The pose and normal matrices rotate about a point
      // 0.375 units (6 pixels) along y, and the pushed pose is popped in finally even if a part
      // throws.
      boolean bent = bendActive && bodyBend != 0.0F;
      if (bent) {
         pose.m_85836_();
         float a = -bodyAxis;
         float ax = Mth.m_14089_(a);
         float az = Mth.m_14031_(a);
         pose.m_85850_().m_252922_().translate(0.0F, 0.375F, 0.0F).rotate(bodyBend, ax, 0.0F, az).translate(0.0F, -0.375F, 0.0F);
         pose.m_85850_().m_252943_().rotate(bodyBend, ax, 0.0F, az);
      }

      try {
         shellPart(sink, shell.f_102808_, pose, 8, 8, 8);
         shellPart(sink, shell.f_102811_, pose, arm, 12, 4);
         shellPart(sink, shell.f_102812_, pose, arm, 12, 4);
      } finally {
         if (bent) {
            pose.m_85849_();
         }

      }

   }

   private static void shellPart(ShellSink sink, ModelPart part, PoseStack pose, int sx, int sy, int sz) {
      // Hidden parts are skipped. sink.part flushes the previous part's quads before this part's
      // quads arrive.
      if (part.f_104207_) {
         sink.part(sx, sy, sz);
         part.m_104301_(pose, sink, 15728880, OverlayTexture.f_118083_);
      }

   }

   /**
    * Takes row 1 of the inverse view rotation, which for a rotation is world +Y expressed in view
    * space, and normalises it. A near-zero row falls back to +Y.
    */
   private static void viewUp() {
      Matrix3f inv = RenderSystem.getInverseViewRotationMatrix();
      float x = inv.m01();
      float y = inv.m11();
      float z = inv.m21();
      float l = Mth.m_14116_(x * x + y * y + z * z);
      if (l > 1.0E-4F) {
         upX = x / l;
         upY = y / l;
         upZ = z / l;
      } else {
         upX = 0.0F;
         upY = 1.0F;
         upZ = 0.0F;
      }

   }

   /**
    * Builds a glow ribbon for each visible part. For example, level 1, breath 0.5 and boost 1 give
    * grow 1, over = min(0.95, 0.72 × 0.94) = 0.6768, and add 0.1.
    */
   private static void halo(PlayerModel<AbstractClientPlayer> parent, float level, float breath, double time, boolean slim, float boost) {
      float grow = (0.55F + 0.45F * level) * (0.9F + 0.2F * breath) * boost;
      float over = Math.min(0.95F, 0.72F * level * (0.88F + 0.12F * breath) * (1.0F + 0.2F * (boost - 1.0F)));
      float add = 0.1F * level * boost;
      UPPER.set(BASE);
      // UPPER carries the body bend so head and arm ribbons follow it; the legs use BASE.
      if (bendActive && bodyBend != 0.0F) {
         float a = -bodyAxis;
         UPPER.translate(0.0F, 0.375F, 0.0F).rotate(bodyBend, Mth.m_14089_(a), 0.0F, Mth.m_14031_(a)).translate(0.0F, -0.375F, 0.0F);
      }

      for(int i = 0; i < 6; ++i) {
         PN[i] = 0;
      }

      // Half-widths in pixels include the 0.32 padding: 1.82 for slim arms and 2.32 for wide ones.
      float armHalf = (slim ? 1.5F : 2.0F) + 0.32F;
      if (parent.f_102808_.f_104207_) {
         head(parent.f_102808_, 0.19F * grow);
         ribbon(0, 0.19F * grow, over, add, time, 0.3F, 0.6F);
      }

      if (parent.f_102810_.f_104207_) {
         torso(parent.f_102810_);
         ribbon(1, 0.21F * grow, over, add, time, 0.3F, 0.6F);
      }

      if (parent.f_102811_.f_104207_) {
         // Arm polyline: offset cx pixels sideways, running from y −2 through the elbow at 4 to
         // 10, with a cap at each end. Ribbons fade out within 0.3 units of the view origin and
         // are full from 0.9.
         limb(2, parent.f_102811_, UPPER, slim ? -0.5F : -1.0F, -2.0F, 4.0F, 10.0F, armHalf, 2.32F, true, LIMB_AXIS[0], bendActive ? LIMB_BEND[0] : 0.0F, 0.16F * grow);
         ribbon(2, 0.16F * grow, over, add, time, 0.3F, 0.6F);
      }

      if (parent.f_102812_.f_104207_) {
         limb(3, parent.f_102812_, UPPER, slim ? 0.5F : 1.0F, -2.0F, 4.0F, 10.0F, armHalf, 2.32F, true, LIMB_AXIS[1], bendActive ? LIMB_BEND[1] : 0.0F, 0.16F * grow);
         ribbon(3, 0.16F * grow, over, add, time, 0.3F, 0.6F);
      }

      if (parent.f_102813_.f_104207_) {
         // Legs run from 0 through the knee at 6 to 12 pixels and have only a bottom cap.
         limb(4, parent.f_102813_, BASE, 0.0F, 0.0F, 6.0F, 12.0F, 2.32F, 2.32F, false, LIMB_AXIS[2], bendActive ? LIMB_BEND[2] : 0.0F, 0.16F * grow);
         ribbon(4, 0.16F * grow, over, add, time, 0.3F, 0.6F);
      }

      if (parent.f_102814_.f_104207_) {
         limb(5, parent.f_102814_, BASE, 0.0F, 0.0F, 6.0F, 12.0F, 2.32F, 2.32F, false, LIMB_AXIS[3], bendActive ? LIMB_BEND[3] : 0.0F, 0.16F * grow);
         ribbon(5, 0.16F * grow, over, add, time, 0.3F, 0.6F);
      }

   }

   /**
    * Chest point, 0.3 units along the body part's local y from its pivot, using BASE without the
    * body bend.
    */
   private static void chest(ModelPart body) {
      partMatrix(BASE, body);
      PART.transformPosition(0.0F, 0.3F, 0.0F, T);
      chX = T.x;
      chY = T.y;
      chZ = T.z;
   }

   private static void bloom(float cast, float flare, double time, boolean back) {
      // d is the chest's view distance. Below 0.6 no bloom is drawn; above it, p is the unit
      // direction away from the viewer.
      float d = Mth.m_14116_(chX * chX + chY * chY + chZ * chZ);
      if (!(d < 0.6F)) {
         float px = chX / d;
         float py = chY / d;
         float pz = chZ / d;
         float pulse = 0.94F + 0.06F * (float)Math.sin(time * 0.31);
         if (back) {
            // Back dot, 0.5 units past the chest in gold. For example, cast 1 and flare 0 give
            // half = 1.3 × pulse, with pulse in [0.88, 1.0].
            float half = (0.85F + 0.45F * cast + 1.5F * flare) * pulse;
            float over = 0.06F * cast + 0.3F * flare;
            float add = 0.1F * cast + 0.32F * flare;
            dot(chX + px * 0.5F, chY + py * 0.5F, chZ + pz * 0.5F, half, over, add, false);
         } else if (flare > 0.04F) {
            float half = (0.45F + 0.75F * flare) * pulse;
            dot(chX - px * 0.32F, chY - py * 0.32F, chZ - pz * 0.32F, half, 0.08F * flare, 0.2F * flare, true);
         }

      }
   }

   /**
    * A quad with fixed z, so it faces the camera in view space. Its colour is premultiplied by
    * over + add with alpha over, and quads with over + add ≤ 0.003 are dropped.
    */
   private static void dot(float x, float y, float z, float half, float over, float add, boolean core) {
      float lit = over + add;
      if (!(lit <= 0.003F) && room(4)) {
         float r = (core ? cR : gR) * lit;
         float g = (core ? cG : gG) * lit;
         float b = (core ? cB : gB) * lit;
         emit(x - half, y - half, z, r, g, b, over, 0.25F, 0.5F);
         emit(x + half, y - half, z, r, g, b, over, 0.75F, 0.5F);
         emit(x + half, y + half, z, r, g, b, over, 0.75F, 0.0F);
         emit(x - half, y + half, z, r, g, b, over, 0.25F, 0.0F);
      }
   }

   /**
    * Sparks fly inward to the chest while charging and burst outward with the flare. Inward
    * strength fades over cast age 53..57, and outward rises over 56..62 at half weight. For
    * example, cast 1 at age 0, within 24 units, with full particles gives 18 inward sparks and 0
    * outward.
    */
   private static void castSparks(float cast, float flare, float age, double time, int salt, float dist, float scale) {
      float inward = cast * (1.0F - smooth01((age - 53.0F) / 4.0F));
      float outward = Math.max(flare, cast * smooth01((age - 56.0F) / 6.0F) * 0.5F);
      float far = dist < 24.0F ? 1.0F : 0.5F;
      int nIn = Math.round(18.0F * Math.min(1.0F, inward * 1.3F) * scale * far);
      int nOut = Math.round(12.0F * Math.min(1.0F, outward) * scale * far);
      int j = 0;

      while(j < nIn + nOut) {
         // Each spark needs 8 vertices (streak plus star), so the loop stops when the player's
         // budget is spent.
         if (!room(8)) {
            return;
         }

         boolean in = j < nIn;
         // Outward keys are offset by 4096 so inward and outward sparks hash differently.
         int key = j + salt * 64 + (in ? 0 : 4096);
         // Each spark loops with its own lifetime and phase offset. A new cycle index gives a new
         // seed and therefore a new direction.
         float life = in ? 15.0F + 10.0F * hash(key, 41) : 12.0F + 8.0F * hash(key, 42);
         double cyc = time / (double)life + (double)hash(key, 43);
         double cycle = Math.floor(cyc);
         float p = (float)(cyc - cycle);
         int seed = key * 7919 + (int)cycle * 104729;
         // u and phi pick a uniform direction on the unit sphere, stretched by 1.3 in y.
         float u = hash(seed, 1) * 2.0F - 1.0F;
         float phi = hash(seed, 2) * 6.2831855F;
         float rr = Mth.m_14116_(Math.max(0.0F, 1.0F - u * u));
         float dx = rr * Mth.m_14089_(phi);
         float dy = u * 1.3F;
         float dz = rr * Mth.m_14031_(phi);
         // Inward sparks ease in (p²) from a radius of 0.8..1.6 to 0.24; outward sparks ease out
         // from 0.3 to 1.6..2.8. rPrev is the radius at p − 0.16, which becomes the streak tail.
         float r0 = in ? 0.8F + 0.8F * hash(seed, 3) : 0.3F;
         float r1 = in ? 0.24F : 1.6F + 1.2F * hash(seed, 3);
         float k = in ? p * p : 1.0F - (1.0F - p) * (1.0F - p);
         float r = r0 + (r1 - r0) * k;
         float rPrev = r0 + (r1 - r0) * (in ? Math.max(0.0F, p - 0.16F) * Math.max(0.0F, p - 0.16F) : 1.0F - (1.0F - Math.max(0.0F, p - 0.16F)) * (1.0F - Math.max(0.0F, p - 0.16F)));
         float x = chX + dx * r;
         float y = chY + dy * r;
         float z = chZ + dz * r;
         // Inward alpha fades in over the first 25% of the cycle and out over the last 14%.
         // Outward alpha fades from p 0.35 to the end.
         float alpha = in ? smooth01(p / 0.25F) * (1.0F - smooth01((p - 0.86F) / 0.14F)) * inward : (1.0F - smooth01((p - 0.35F) / 0.65F)) * outward;
         if (!(alpha <= 0.01F)) {
            float half = (0.03F + 0.03F * hash(seed, 4)) * (in ? 0.7F + 0.6F * p : 1.2F - 0.5F * p);
            float spin = 6.2831855F * hash(seed, 5) + (float)(time * 0.07 % 6.283185307179586);
            streak(chX + dx * rPrev, chY + dy * rPrev, chZ + dz * rPrev, x, y, z, half * 0.55F, 0.6F * alpha, 0.25F * alpha);
            star(x, y, z, half, spin, 0.9F * alpha, 0.35F * alpha);
            ++sparklesThisFrame;
            ++SolarAbsorbFx.sparkles;
         }

         ++j;
      }

   }

   /**
    * A strip widened perpendicular to both its direction and the view ray to its midpoint, so it
    * faces the camera. The tail is 20% as wide and has zero colour and alpha, so the strip fades
    * in toward the lit head.
    */
   private static void streak(float x0, float y0, float z0, float x1, float y1, float z1, float half, float over, float add) {
      float tx = x1 - x0;
      float ty = y1 - y0;
      float tz = z1 - z0;
      float len = Mth.m_14116_(tx * tx + ty * ty + tz * tz);
      // Streaks shorter than 0.02, nearly invisible streaks, and streaks beyond the budget are
      // skipped.
      if (!(len < 0.02F) && !(over + add <= 0.003F) && room(4)) {
         float mx = (x0 + x1) * 0.5F;
         float my = (y0 + y1) * 0.5F;
         float mz = (z0 + z1) * 0.5F;
         float sx = -(ty * mz - tz * my);
         float sy = -(tz * mx - tx * mz);
         float sz = -(tx * my - ty * mx);
         float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
         if (!(sl < 1.0E-6F)) {
            sx = sx / sl * half;
            sy = sy / sl * half;
            sz = sz / sl * half;
            float lit = over + add;
            emit(x0 - sx * 0.2F, y0 - sy * 0.2F, z0 - sz * 0.2F, 0.0F, 0.0F, 0.0F, 0.0F, RAY_U0, 0.25F);
            emit(x0 + sx * 0.2F, y0 + sy * 0.2F, z0 + sz * 0.2F, 0.0F, 0.0F, 0.0F, 0.0F, RAY_U1, 0.25F);
            emit(x1 + sx, y1 + sy, z1 + sz, lit, lit, lit, over, RAY_U1, 0.0F);
            emit(x1 - sx, y1 - sy, z1 - sz, lit, lit, lit, over, RAY_U0, 0.0F);
         }
      }
   }

   /**
    * PART = from × translate(pivot / 16) × rotateZYX of the part's angles × scale. Rotation and
    * scale are skipped when they are identity.
    */
   private static void partMatrix(Matrix4f from, ModelPart p) {
      PART.set(from).translate(p.f_104200_ / 16.0F, p.f_104201_ / 16.0F, p.f_104202_ / 16.0F);
      if (p.f_104203_ != 0.0F || p.f_104204_ != 0.0F || p.f_104205_ != 0.0F) {
         PART.rotateZYX(p.f_104205_, p.f_104204_, p.f_104203_);
      }

      if (p.f_233553_ != 1.0F || p.f_233554_ != 1.0F || p.f_233555_ != 1.0F) {
         PART.scale(p.f_233553_, p.f_233554_, p.f_233555_);
      }

   }

   /**
    * Stores PART's X and Z directions and converts half-sizes from pixels to units; for example,
    * 4.5 px becomes 0.28125.
    */
   private static void axes(int idx, float hxPx, float hzPx) {
      PART.transformDirection(1.0F, 0.0F, 0.0F, T);
      AX[idx * 3] = T.x;
      AX[idx * 3 + 1] = T.y;
      AX[idx * 3 + 2] = T.z;
      PART.transformDirection(0.0F, 0.0F, 1.0F, T);
      AZ[idx * 3] = T.x;
      AZ[idx * 3 + 1] = T.y;
      AZ[idx * 3 + 2] = T.z;
      HX[idx] = hxPx / 16.0F;
      HZ[idx] = hzPx / 16.0F;
   }

   /**
    * Adds a body point with full width and alpha, and returns the next index.
    */
   private static int point(int idx, int n, float x, float y, float z) {
      int i = idx * 6 + n;
      PX[i] = x;
      PY[i] = y;
      PZ[i] = z;
      PE[i] = 1.0F;
      PA[i] = 1.0F;
      return n + 1;
   }

   /**
    * Adds a tip len beyond (x, y, z) along (dx, dy, dz) with zero width and alpha, so the ribbon
    * tapers and fades there. A zero direction adds nothing.
    */
   private static int cap(int idx, int n, float x, float y, float z, float dx, float dy, float dz, float len) {
      float l = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
      if (l < 1.0E-6F) {
         return n;
      } else {
         int i = idx * 6 + n;
         PX[i] = x + dx / l * len;
         PY[i] = y + dy / l * len;
         PZ[i] = z + dz / l * len;
         PE[i] = 0.0F;
         PA[i] = 0.0F;
         return n + 1;
      }
   }

   /**
    * Head polyline: the pivot, a point 0.5 units along local −y, and a cap beyond that, using 3 of
    * the 6 slots.
    */
   private static void head(ModelPart head, float capLen) {
      partMatrix(UPPER, head);
      axes(0, 4.5F, 4.5F);
      PART.transformPosition(0.0F, 0.0F, 0.0F, T);
      float nx = T.x;
      float ny = T.y;
      float nz = T.z;
      PART.transformPosition(0.0F, -0.5F, 0.0F, T);
      int n = point(0, 0, nx, ny, nz);
      n = point(0, n, T.x, T.y, T.z);
      n = cap(0, n, T.x, T.y, T.z, T.x - nx, T.y - ny, T.z - nz, capLen * 0.9F);
      PN[0] = n;
   }

   private static void torso(ModelPart body) {
      partMatrix(UPPER, body);
      // The neck point comes from UPPER so it follows the body bend, while the points at 0.375 and
      // 0.75 units come from BASE.
      PART.transformPosition(0.0F, 0.0F, 0.0F, T);
      float nx = T.x;
      float ny = T.y;
      float nz = T.z;
      partMatrix(BASE, body);
      axes(1, 4.32F, 2.32F);
      int n = point(1, 0, nx, ny, nz);
      PART.transformPosition(0.0F, 0.375F, 0.0F, T);
      n = point(1, n, T.x, T.y, T.z);
      PART.transformPosition(0.0F, 0.75F, 0.0F, T);
      n = point(1, n, T.x, T.y, T.z);
      PN[1] = n;
   }

   private static void limb(int idx, ModelPart part, Matrix4f from, float cx, float yTop, float yMid, float yEnd, float hxPx, float hzPx, boolean capTop, float bendAxis, float bendAngle, float capLen) {
      partMatrix(from, part);
      axes(idx, hxPx, hzPx);
      float x = cx / 16.0F;
      PART.transformPosition(x, yTop / 16.0F, 0.0F, T);
      float ax = T.x;
      float ay = T.y;
      float az = T.z;
      PART.transformPosition(x, yMid / 16.0F, 0.0F, T);
      float mx = T.x;
      float my = T.y;
      float mz = T.z;
      float ex;
      float ey;
      float ez;
      // With a bend, the end point is rotated about the mid joint so the ribbon follows the bent
      // lower limb.
      if (bendAngle != 0.0F) {
         LOWER.set(PART).translate(x, yMid / 16.0F, 0.0F).rotate(bendAngle, Mth.m_14089_(bendAxis), 0.0F, Mth.m_14031_(bendAxis)).translate(-x, -yMid / 16.0F, 0.0F);
         LOWER.transformPosition(x, yEnd / 16.0F, 0.0F, T);
         ex = T.x;
         ey = T.y;
         ez = T.z;
      } else {
         PART.transformPosition(x, yEnd / 16.0F, 0.0F, T);
         ex = T.x;
         ey = T.y;
         ez = T.z;
      }

      int n = 0;
      if (capTop) {
         // Optional cap beyond the top, pointing away from mid; with it a limb uses 5 points.
         n = cap(idx, n, ax, ay, az, ax - mx, ay - my, az - mz, capLen * 0.9F);
      }

      n = point(idx, n, ax, ay, az);
      n = point(idx, n, mx, my, mz);
      n = point(idx, n, ex, ey, ez);
      n = cap(idx, n, ex, ey, ez, ex - mx, ey - my, ez - mz, capLen * 0.9F);
      PN[idx] = n;
   }

   /**
    * Turns a part's polyline into camera-facing bands. Each point gets four edge points, and each
    * segment emits a left and a right band, gold outside and warm inside. Segments touching a cap
    * also get a middle strip; elsewhere the space between the inner edges stays empty.
    */
   private static void ribbon(int idx, float glow, float over, float add, double time, float near, float nearRange) {
      int b = idx * 6;
      int n = PN[idx];
      if (n >= 2) {
         float flow = (float)(time * FLOW_RATE % (double)1.0F);
         float hx = HX[idx];
         float hz = HZ[idx];
         float xX = AX[idx * 3];
         float xY = AX[idx * 3 + 1];
         float xZ = AX[idx * 3 + 2];
         float zX = AZ[idx * 3];
         float zY = AZ[idx * 3 + 1];
         float zZ = AZ[idx * 3 + 2];
         float along = 0.0F;

         int k;
         for(k = 0; k < n; ++k) {
            // Tangent by central difference, one-sided at the ends.
            int i0 = b + Math.max(0, k - 1);
            int i1 = b + Math.min(n - 1, k + 1);
            float tx = PX[i1] - PX[i0];
            float ty = PY[i1] - PY[i0];
            float tz = PZ[i1] - PZ[i0];
            int i = b + k;
            float px = PX[i];
            float py = PY[i];
            float pz = PZ[i];
            // Side direction: perpendicular to both the tangent and the view ray.
            float sx = -(ty * pz - tz * py);
            float sy = -(tz * px - tx * pz);
            float sz = -(tx * py - ty * px);
            float s = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
            float e;
            if (s < 1.0E-7F) {
               // A degenerate side reuses the previous point's side, or +X for the first point.
               if (k > 0) {
                  sx = SX[i - 1];
                  sy = SY[i - 1];
                  sz = SZ[i - 1];
               } else {
                  sx = 1.0F;
                  sy = 0.0F;
                  sz = 0.0F;
               }
            } else {
               sx /= s;
               sy /= s;
               sz /= s;
               // Flipping the side to agree with the previous one keeps the band from twisting.
               if (k > 0) {
                  e = sx * SX[i - 1] + sy * SY[i - 1] + sz * SZ[i - 1];
                  if (e < 0.0F) {
                     sx = -sx;
                     sy = -sy;
                     sz = -sz;
                  }
               }
            }

            // e is the part's half-width seen across the side direction: |side·X| × hx + |side·Z|
            // × hz. For example, a 2.32-pixel-square limb seen square-on gives e = 0.145 units.
            // Caps have PE 0, so their e is 0.
            e = PE[i] * (Math.abs(sx * xX + sy * xY + sz * xZ) * hx + Math.abs(sx * zX + sy * zY + sz * zZ) * hz);
            float inner = 0.85F * e;
            // The outer edge extends glow past e (70% of glow at caps), and the inner edge sits at
            // 85% of e.
            float outer = e + glow * (PE[i] > 0.0F ? 1.0F : 0.7F);
            int c = k * 3;
            BL[c] = px - sx * outer;
            BL[c + 1] = py - sy * outer;
            BL[c + 2] = pz - sz * outer;
            BI[c] = px - sx * inner;
            BI[c + 1] = py - sy * inner;
            BI[c + 2] = pz - sz * inner;
            BJ[c] = px + sx * inner;
            BJ[c + 1] = py + sy * inner;
            BJ[c + 2] = pz + sz * inner;
            BR[c] = px + sx * outer;
            BR[c + 1] = py + sy * outer;
            BR[c + 2] = pz + sz * outer;
            float d = Mth.m_14116_(px * px + py * py + pz * pz);
            // Alpha is 0 within near units of the view origin and full from near + nearRange; for
            // halo that is 0.3 and 0.9.
            BA[k] = PA[i] * smooth01((d - near) / nearRange);
            // v advances by one per 1.6 units of arc length and scrolls by flow.
            BV[k] = along / 1.6F - flow;
            if (k + 1 < n) {
               int next = i + 1;
               float dx = PX[next] - px;
               float dy = PY[next] - py;
               float dz = PZ[next] - pz;
               along += Mth.m_14116_(dx * dx + dy * dy + dz * dz);
            }

            SX[i] = sx;
            SY[i] = sy;
            SZ[i] = sz;
            SE[i] = e;
         }

         for(k = 0; k + 1 < n; ++k) {
            float a0 = BA[k];
            float a1 = BA[k + 1];
            // A segment is skipped only when both of its ends are nearly transparent. Each drawn
            // segment reserves 12 vertices.
            if (!(a0 <= 0.002F) || !(a1 <= 0.002F)) {
               if (!room(12)) {
                  return;
               }

               float o0 = over * a0;
               float d0 = add * a0;
               float o1 = over * a1;
               float d1 = add * a1;
               int c0 = k * 3;
               int c1 = c0 + 3;
               float v0 = BV[k];
               float v1 = BV[k + 1];
               // Each band's vertices run inner start, outer start, outer end, inner end.
               warm(BI, c0, o0, d0, U_IN, v0);
               gold(BL, c0, o0, d0, U_OUT, v0);
               gold(BL, c1, o1, d1, U_OUT, v1);
               warm(BI, c1, o1, d1, U_IN, v1);
               warm(BJ, c0, o0, d0, U_IN, v0);
               gold(BR, c0, o0, d0, U_OUT, v0);
               gold(BR, c1, o1, d1, U_OUT, v1);
               warm(BJ, c1, o1, d1, U_IN, v1);
               SolarAbsorbFx.haloQuads += 2L;
               // Only segments with a cap end fill the space between the inner edges, using U_MID.
               if (PE[b + k] == 0.0F || PE[b + k + 1] == 0.0F) {
                  warm(BI, c0, o0, d0, U_MID, v0);
                  warm(BJ, c0, o0, d0, U_MID, v0);
                  warm(BJ, c1, o1, d1, U_MID, v1);
                  warm(BI, c1, o1, d1, U_MID, v1);
                  ++SolarAbsorbFx.haloQuads;
               }
            }
         }

      }
   }

   /**
    * Places sparkles on the halo bands, using the polylines and sides that ribbon left this frame.
    * The count is round(12 × level × scale × far); for example, level 0.5 with full particles
    * under 24 units away gives 6.
    */
   private static void sparkles(float level, double time, int salt, float dist, float scale) {
      int count = Math.round(12.0F * level * scale * (dist < 24.0F ? 1.0F : 0.5F));
      int j = 0;

      while(true) {
         if (j >= count || !room(4)) {
            return;
         }

         int key = j + salt * 64;
         float life = 26.0F + 18.0F * hash(key, 31);
         double cyc = time / (double)life + (double)hash(key, 32);
         double cycle = Math.floor(cyc);
         float p = (float)(cyc - cycle);
         int seed = key * 7919 + (int)cycle * 104729;
         float pick = hash(seed, 1);
         // Part weights: torso 34%, head 12%, each arm 15%, each leg 12%.
         int part = pick < 0.34F ? 1 : (pick < 0.46F ? 0 : (pick < 0.61F ? 2 : (pick < 0.76F ? 3 : (pick < 0.88F ? 4 : 5))));
         int n = PN[part];
         if (n >= 2) {
            int b = part * 6;
            // Cap points are excluded, so the head's 3 points (pivot, top, cap) leave a single
            // segment.
            int first = PE[b] > 0.0F ? 0 : 1;
            int last = PE[b + n - 1] > 0.0F ? n - 1 : n - 2;
            if (last > first) {
               float t = hash(seed, 2) * (float)(last - first);
               // t picks a segment k and a fraction f. The min keeps k on the last segment if t
               // lands exactly on its end.
               int k = first + Math.min(last - first - 1, (int)t);
               float f = t - (float)(k - first);
               int i = b + k;
               float x = PX[i] + (PX[i + 1] - PX[i]) * f;
               float y = PY[i] + (PY[i + 1] - PY[i]) * f;
               float z = PZ[i] + (PZ[i + 1] - PZ[i]) * f;
               float sx = SX[i] + (SX[i + 1] - SX[i]) * f;
               float sy = SY[i] + (SY[i + 1] - SY[i]) * f;
               float sz = SZ[i] + (SZ[i + 1] - SZ[i]) * f;
               float se = SE[i] + (SE[i + 1] - SE[i]) * f;
               float d = Mth.m_14116_(x * x + y * y + z * z);
               // Sparkles nearer than 0.5 to the viewer are skipped.
               if (!(d < 0.5F)) {
                  float cx = -x / d;
                  float cy = -y / d;
                  float cz = -z / d;
                  int a3 = part * 3;
                  // depth moves the sparkle toward the viewer, onto the part's near surface plus
                  // 0.03. across spreads it up to 1.1 half-widths sideways, and as p grows it
                  // drifts outward and rises along viewUp.
                  float depth = Math.abs(cx * AX[a3] + cy * AX[a3 + 1] + cz * AX[a3 + 2]) * HX[part] + Math.abs(cx * AZ[a3] + cy * AZ[a3 + 1] + cz * AZ[a3 + 2]) * HZ[part] + 0.03F;
                  float across = (hash(seed, 3) * 2.0F - 1.0F) * 1.1F;
                  float drift = 0.07F * p * (across < 0.0F ? -1.0F : 1.0F);
                  float rise = 0.04F + 0.5F * p;
                  float off = se * across + drift;
                  x += sx * off + cx * depth + upX * rise;
                  y += sy * off + cy * depth + upY * rise;
                  z += sz * off + cz * depth + upZ * rise;
                  float arc = Mth.m_14031_((float)Math.PI * p);
                  float twinkle = 0.7F + 0.3F * (float)Math.sin(time * 0.8 + 6.2831855 * hash(seed, 4));
                  // alpha = arc^1.5 × twinkle × level, which is zero at both ends of the life.
                  float alpha = arc * Mth.m_14116_(arc) * twinkle * level;
                  float half = (0.03F + 0.03F * hash(seed, 5)) * (1.0F - 0.35F * p);
                  float spin = 6.2831855F * hash(seed, 6) + (float)(time * 0.05 % 6.283185307179586);
                  star(x, y, z, half, spin, 0.85F * alpha, 0.22F * alpha);
                  ++sparklesThisFrame;
                  ++SolarAbsorbFx.sparkles;
               }
            }
         }

         ++j;
      }
   }

   /**
    * Draws the aura on the first-person arm straight into the event's buffer: a shell from the
    * cached hand model plus one ribbon, with the first-person weights.
    */
   static void arm(RenderArmEvent event) {
      AbstractClientPlayer player = event.getPlayer();
      if (player != null && !player.m_5833_() && !player.m_20145_()) {
         Minecraft mc = Minecraft.m_91087_();
         float partial = mc.m_91296_();
         boolean casting = Ultimate26Client.castFx(player, partial, CAST);
         float flare = !casting ? 0.0F : CAST[2];
         float level = Math.max(Solar26Client.auraLevel(player, partial), !casting ? 0.0F : CAST[1]);
         if (!(level < 0.004F)) {
            heroColors(flare);
            // slim is true when player.m_108564_() equals "slim", the same key Setup checks.
            boolean slim = "slim".equals(player.m_108564_());
            PlayerModel<AbstractClientPlayer> model = handModel(slim);
            if (model != null) {
               boolean right = event.getArm() == HumanoidArm.RIGHT;
               double time = (double)player.m_9236_().m_46467_() + (double)partial;
               float breath = 0.5F + 0.5F * (float)Math.sin(time * BREATH_RATE + (player.m_19879_() & 255) * 0.37);
               ShellSink sink = SolarAuraFx.ShellSink.INSTANCE;

               // The model fields touched here are set on every call. An exception is counted, and
               // finally still abandons the sink, clears direct and resets the palette.
               try {
                  model.f_102608_ = 0.0F;
                  model.f_102817_ = false;
                  model.f_102818_ = 0.0F;
                  prepFirstPerson(model, player);
                  model.m_6973_(player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
                  ModelPart arm = right ? model.f_102811_ : model.f_102812_;
                  // The arm is forced visible, its x rotation (f_104203_) is zeroed and any bend
                  // is cleared.
                  arm.f_104203_ = 0.0F;
                  arm.f_104207_ = true;
                  IBendHelper.INSTANCE.bend(arm, null);
                  PoseStack pose = event.getPoseStack();
                  // Setting direct makes emit write straight to the event buffer and makes room()
                  // unlimited.
                  direct = event.getMultiBufferSource().m_6299_(SolarAuraFx.Fx.AURA);
                  BASE.set(pose.m_85850_().m_252922_());
                  // The tint weights are 0, and the scroll origin is the model origin (feet 0).
                  sink.begin(level, breath, time, 0.0F, 0.0F, 0.7F, 0.12F, BASE, 0.0F);
                  sink.part(slim ? 3 : 4, 12, 4);
                  arm.m_104301_(pose, sink, 15728880, OverlayTexture.f_118083_);
                  sink.end();
                  int idx = right ? 2 : 3;
                  float cx = right ? (slim ? -0.5F : -1.0F) : (slim ? 0.5F : 1.0F);
                  float glow = 0.06F * (0.9F + 0.2F * breath);
                  // The ribbon is built through BASE with no bend. Its fade runs only from 0.12 to
                  // 0.37 units, since the arm sits close to the view origin.
                  limb(idx, arm, BASE, cx, -2.0F, 4.0F, 10.0F, slim ? 1.5F : 2.0F, 2.0F, false, 0.0F, 0.0F, glow);
                  ribbon(idx, glow, 0.55F * level, 0.08F * level, time, 0.12F, 0.25F);
                  ++SolarAbsorbFx.auraArmFrames;
                  countAuraFrame();
               } catch (Throwable t) {
                  ++SolarAbsorbFx.auraFailures;
                  return;
               } finally {
                  sink.abandon();
                  direct = null;
                  heroColors(0.0F);
               }

            }
         }
      }
   }

   /**
    * Builds and caches one model per variant, with 0.15 inflation for body and head. After a build
    * failure, any variant not yet cached returns null until reset.
    */
   private static PlayerModel<AbstractClientPlayer> handModel(boolean slim) {
      PlayerModel<AbstractClientPlayer> model = slim ? handSlim : handWide;
      if (model == null && !handFailed) {
         try {
            model = new PlayerModel(shellMesh(slim, 0.15F, 0.15F).m_171564_(), slim);
            if (slim) {
               handSlim = model;
            } else {
               handWide = model;
            }
         } catch (RuntimeException e) {
            handFailed = true;
            ++SolarAbsorbFx.auraFailures;
         }
      }

      return model;
   }

   /**
    * Calls the animation library's first-person preparation only when its first-person mode is
    * off. Any error sets prepFailed, which no method here clears.
    */
   private static void prepFirstPerson(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player) {
      if (!prepFailed) {
         try {
            if (model instanceof IPlayerModel playerModel && player instanceof IAnimatedPlayer animated && !animated.playerAnimator_getAnimation().getFirstPersonMode().isEnabled()) {
               playerModel.playerAnimator_prepForFirstPersonRender();
            }

         } catch (Throwable t) {
            prepFailed = true;
         }
      }
   }

   /**
    * Each emitter reserves its whole primitive here before its first emit: 4 for a quad, 8 for a
    * spark, 12 for a ribbon segment, 36 for a split quad.
    */
   private static boolean room(int vertices) {
      return direct != null || vcount + vertices <= heroLimit;
   }

   /**
    * warm and gold premultiply their colour by over + add and pass over as alpha.
    */
   private static void warm(float[] p, int c, float over, float add, float u, float v) {
      float lit = over + add;
      emit(p[c], p[c + 1], p[c + 2], gR * lit, wG * lit, wB * lit, over, u, v);
   }

   private static void gold(float[] p, int c, float over, float add, float u, float v) {
      float lit = over + add;
      emit(p[c], p[c + 1], p[c + 2], gR * lit, gG * lit, gB * lit, over, u, v);
   }

   /**
    * A square of the given half-size, rotated by rotation in the view plane and tinted with the
    * core colours.
    */
   private static void star(float x, float y, float z, float half, float rotation, float over, float add) {
      float lit = over + add;
      if (!(lit <= 0.003F)) {
         float c = Mth.m_14089_(rotation) * half;
         float s = Mth.m_14031_(rotation) * half;
         float r = cR * lit;
         float g = cG * lit;
         float b = cB * lit;
         emit(x - c + s, y - s - c, z, r, g, b, over, STAR_U0, STAR_V1);
         emit(x + c + s, y + s - c, z, r, g, b, over, STAR_U1, STAR_V1);
         emit(x + c - s, y + s + c, z, r, g, b, over, STAR_U1, STAR_V0);
         emit(x - c - s, y - s + c, z, r, g, b, over, STAR_U0, STAR_V0);
      }
   }

   // Writes straight to the direct consumer when set, otherwise buffers for submit().
   private static void emit(float x, float y, float z, float r, float g, float b, float a, float u, float v) {
      // Colour and alpha are clamped to [0, 1]. Buffered vertices use the 9-float layout that
      // submit reads back.
      if (direct != null) {
         direct.m_5954_(x, y, z, clamp01(r), clamp01(g), clamp01(b), clamp01(a), u, v, OverlayTexture.f_118083_, 15728880, 0.0F, 1.0F, 0.0F);
      } else {
         int o = vcount * 9;
         VB[o] = x;
         VB[o + 1] = y;
         VB[o + 2] = z;
         VB[o + 3] = clamp01(r);
         VB[o + 4] = clamp01(g);
         VB[o + 5] = clamp01(b);
         VB[o + 6] = clamp01(a);
         VB[o + 7] = u;
         VB[o + 8] = v;
         ++vcount;
      }
   }

   private static float clamp01(float f) {
      return f < 0.0F ? 0.0F : (f > 1.0F ? 1.0F : f);
   }

   /**
    * Clamped smoothstep 3x² − 2x³; for example 0.25 gives 0.15625 and 0.5 gives 0.5.
    */
   private static float smooth01(float x) {
      if (x <= 0.0F) {
         return 0.0F;
      } else {
         return x >= 1.0F ? 1.0F : x * x * (3.0F - 2.0F * x);
      }
   }

   // Deterministic integer hash mapped to [0, 1).
   private static float hash(int i, int salt) {
      // The low 24 bits divided by 2^24 give at most 16777215/16777216, so the result stays below
      // 1.
      int h = i * 668265261 + salt * 374761393;
      h ^= h >>> 15;
      h *= -2048144789;
      h ^= h >>> 13;
      return (float)(h & 16777215) / 1.6777216E7F;
   }

   /**
    * Player render layer that owns a shell model and forwards each render to record.
    */
   static final class AuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
      private final boolean slim;
      private PlayerModel<AbstractClientPlayer> shell;
      private float grow;

      AuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
         super(parent);
         this.slim = slim;
         // The shell is baked at the current shellGrow when the layer is created.
         this.bake(SolarAuraFx.shellGrow());

         // setUpperPart(false) goes through an interface cast; any failure, including a failed
         // cast, is ignored.
         try {
            ((IUpperPartHelper)(Object)this).setUpperPart(false);
         } catch (Throwable e) {
         }

      }

      private void bake(float grow) {
         this.shell = new PlayerModel(SolarAuraFx.shellMesh(this.slim, grow, 0.62F).m_171564_(), this.slim);
         this.grow = grow;
         SolarAbsorbFx.lastShellGrow = grow;
      }

      /**
       * Rebakes only when the needed inflation exceeds the baked one by more than 0.02, so the
       * shell only grows. A baked 0.73 with a need of 0.76 rebakes; a need of 0.74 does not.
       */
      @Override
      public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player, float limbSwing, float limbAmount, float partial, float age, float headYaw, float headPitch) {
         float need = SolarAuraFx.shellGrow();
         if (need > this.grow + 0.02F) {
            this.bake(need);
            ++SolarAbsorbFx.shellRebakes;
         }

         SolarAuraFx.record(this.shell, (PlayerModel)this.m_117386_(), pose, player, partial, this.slim);
      }
   }

   // Collects the shell model's quads and re-emits them as a rim-lit aura surface.
   private static final class ShellSink implements VertexConsumer {
      /**
       * One shared instance, used as begin, then part for each model part, then end; abandon drops
       * leftovers. Colour, uv, overlay and light are ignored: only positions and the first
       * vertex's normal of each quad are kept.
       */
      static final ShellSink INSTANCE = new ShellSink();
      /**
       * Up to 512 quads (2048 corners) are held. A full buffer is flushed at the next quad
       * boundary, even in the middle of a part.
       */
      private static final int MAXQ = 512;
      /**
       * SAME_FACE is cos 45°, the normal agreement needed for grouping. SPLIT_MIN 0.09 is the edge
       * length above which a lone quad is split, compared squared as 0.0081.
       */
      private static final float SAME_FACE = 0.7071F;
      private static final float SPLIT_MIN = 0.09F;
      private final float[] qx = new float[2048];
      private final float[] qy = new float[2048];
      private final float[] qz = new float[2048];
      private final float[] qnx = new float[512];
      private final float[] qny = new float[512];
      private final float[] qnz = new float[512];
      /**
       * nq counts stored quads and vin the corners of the quad in progress. in* holds that quad's
       * first normal, e* and en* the builder-path vertex, and dim* the part's pixel size for
       * flushPart.
       */
      private int nq;
      private int vin;
      private float inx;
      private float iny;
      private float inz;
      private float ex;
      private float ey;
      private float ez;
      private float enx;
      private float eny;
      private float enz;
      private int dimX;
      private int dimY;
      private int dimZ;
      /**
       * Shading parameters from begin, plus the scroll origin o* and the unit scroll direction u*.
       */
      private float level;
      private float breath;
      private float flow;
      private float tintOver;
      private float tintAdd;
      private float rimOver;
      private float rimAdd;
      private float ox;
      private float oy;
      private float oz;
      private float ux;
      private float uy;
      private float uz;

      ShellSink() {
         this.eny = 1.0F;
         this.uy = 1.0F;
      }

      /**
       * Sets the shading for one player and the scroll frame: origin at model (0, feet, 0) and
       * direction along model −y, with +Y as the fallback.
       */
      void begin(float level, float breath, double time, float tintOver, float tintAdd, float rimOver, float rimAdd, Matrix4f model, float feet) {
         this.nq = this.vin = this.dimX = this.dimY = this.dimZ = 0;
         this.level = level;
         this.breath = breath;
         this.flow = (float)(time * SolarAuraFx.FLOW_RATE % (double)1.0F);
         this.tintOver = tintOver;
         this.tintAdd = tintAdd;
         this.rimOver = rimOver;
         this.rimAdd = rimAdd;
         model.transformPosition(0.0F, feet, 0.0F, SolarAuraFx.T);
         this.ox = SolarAuraFx.T.x;
         this.oy = SolarAuraFx.T.y;
         this.oz = SolarAuraFx.T.z;
         model.transformDirection(0.0F, -1.0F, 0.0F, SolarAuraFx.T);
         float l = Mth.m_14116_(SolarAuraFx.T.x * SolarAuraFx.T.x + SolarAuraFx.T.y * SolarAuraFx.T.y + SolarAuraFx.T.z * SolarAuraFx.T.z);
         if (l > 1.0E-6F) {
            this.ux = SolarAuraFx.T.x / l;
            this.uy = SolarAuraFx.T.y / l;
            this.uz = SolarAuraFx.T.z / l;
         } else {
            this.ux = 0.0F;
            this.uy = 1.0F;
            this.uz = 0.0F;
         }

      }

      /**
       * Flushes the previous part's quads and sets the pixel size of the next part.
       */
      void part(int sx, int sy, int sz) {
         this.flushPart();
         this.vin = 0;
         this.dimX = sx;
         this.dimY = sy;
         this.dimZ = sz;
      }

      void end() {
         this.flushPart();
         this.vin = 0;
         this.dimX = this.dimY = this.dimZ = 0;
      }

      /**
       * Drops pending quads without drawing them; arm calls it in finally.
       */
      void abandon() {
         this.nq = this.vin = 0;
      }

      /**
       * Both vertex paths end in add: the full-vertex call directly, and the builder chain through
       * m_5483_, m_5601_ and m_5752_.
       */
      public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha, float u, float v, int overlay, int light, float nx, float ny, float nz) {
         this.add(x, y, z, nx, ny, nz);
      }

      public VertexConsumer m_5483_(double x, double y, double z) {
         this.ex = (float)x;
         this.ey = (float)y;
         this.ez = (float)z;
         return this;
      }

      public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
         return this;
      }

      public VertexConsumer m_7421_(float u, float v) {
         return this;
      }

      public VertexConsumer m_7122_(int u, int v) {
         return this;
      }

      public VertexConsumer m_7120_(int u, int v) {
         return this;
      }

      public VertexConsumer m_5601_(float x, float y, float z) {
         this.enx = x;
         this.eny = y;
         this.enz = z;
         return this;
      }

      public void m_5752_() {
         this.add(this.ex, this.ey, this.ez, this.enx, this.eny, this.enz);
      }

      public void m_7404_(int red, int green, int blue, int alpha) {
      }

      public void m_141991_() {
      }

      private void add(float x, float y, float z, float nx, float ny, float nz) {
         // Flushing only at a quad boundary keeps quads whole.
         if (this.vin == 0 && this.nq >= 512) {
            this.flushPart();
         }

         int o = this.nq * 4 + this.vin;
         this.qx[o] = x;
         this.qy[o] = y;
         this.qz[o] = z;
         // Only the first corner's normal is kept for the quad.
         if (this.vin == 0) {
            this.inx = nx;
            this.iny = ny;
            this.inz = nz;
         }

         ++this.vin;
         if (this.vin == 4) {
            this.vin = 0;
            this.store();
         }

      }

      /**
       * Normalises the quad's normal, or, when there is none, uses the cross product of its
       * diagonals. A quad with parallel diagonals is dropped without advancing nq, so its slot is
       * reused.
       */
      private void store() {
         int q = this.nq;
         int o = q * 4;
         float nx = this.inx;
         float ny = this.iny;
         float nz = this.inz;
         float l = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
         if (l < 1.0E-4F) {
            // No usable vertex normal: derive one from the quad's diagonals.
            float ax = this.qx[o + 2] - this.qx[o];
            float ay = this.qy[o + 2] - this.qy[o];
            float az = this.qz[o + 2] - this.qz[o];
            float bx = this.qx[o + 3] - this.qx[o + 1];
            float by = this.qy[o + 3] - this.qy[o + 1];
            float bz = this.qz[o + 3] - this.qz[o + 1];
            nx = ay * bz - az * by;
            ny = az * bx - ax * bz;
            nz = ax * by - ay * bx;
            l = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            if (l < 1.0E-9F) {
               return;
            }
         }

         this.qnx[q] = nx / l;
         this.qny[q] = ny / l;
         this.qnz[q] = nz / l;
         this.nq = q + 1;
      }

      /**
       * Groups the pending quads into faces and shades them, leaving nq at 0.
       */
      private void flushPart() {
         int n = this.nq;
         this.nq = 0;
         if (n != 0) {
            int sx = this.dimX;
            int sy = this.dimY;
            int sz = this.dimZ;
            // A full per-texel cube: faces arrive in fixed order with known quad counts.
            if (sx > 0 && sy > 0 && sz > 0 && n == 2 * (sx * sz + sz * sy + sx * sy)) {
               int at = this.face(0, sx * sz);
               at = this.face(at, sx * sz);
               at = this.face(at, sz * sy);
               at = this.face(at, sx * sy);
               at = this.face(at, sz * sy);
               this.face(at, sx * sy);
               ++SolarAbsorbFx.shellTexelParts;
            } else {
               // Otherwise consecutive quads join the current face while their normal is within
               // 45° of its first quad and their centre lies inside its bounding box widened by
               // 1.5 quad edges.
               int start = 0;
               float minX = 0.0F;
               float minY = 0.0F;
               float minZ = 0.0F;
               float maxX = 0.0F;
               float maxY = 0.0F;
               float maxZ = 0.0F;

               for(int q = 0; q < n; ++q) {
                  int o = q * 4;
                  float cx = (this.qx[o] + this.qx[o + 1] + this.qx[o + 2] + this.qx[o + 3]) * 0.25F;
                  float cy = (this.qy[o] + this.qy[o + 1] + this.qy[o + 2] + this.qy[o + 3]) * 0.25F;
                  float cz = (this.qz[o] + this.qz[o + 1] + this.qz[o + 2] + this.qz[o + 3]) * 0.25F;
                  if (q > start) {
                     float margin = 1.5F * this.edge(q);
                     boolean same = this.qnx[q] * this.qnx[start] + this.qny[q] * this.qny[start] + this.qnz[q] * this.qnz[start] >= 0.7071F && cx >= minX - margin && cx <= maxX + margin && cy >= minY - margin && cy <= maxY + margin && cz >= minZ - margin && cz <= maxZ + margin;
                     if (!same) {
                        this.face(start, q - start);
                        start = q;
                     }
                  }

                  if (q == start) {
                     maxX = minX = this.qx[o];
                     maxY = minY = this.qy[o];
                     maxZ = minZ = this.qz[o];
                  }

                  for(int k = 0; k < 4; ++k) {
                     minX = Math.min(minX, this.qx[o + k]);
                     maxX = Math.max(maxX, this.qx[o + k]);
                     minY = Math.min(minY, this.qy[o + k]);
                     maxY = Math.max(maxY, this.qy[o + k]);
                     minZ = Math.min(minZ, this.qz[o + k]);
                     maxZ = Math.max(maxZ, this.qz[o + k]);
                  }
               }

               this.face(start, n - start);
            }
         }
      }

      private float edge(int q) {
         int o = q * 4;
         float ax = this.qx[o + 1] - this.qx[o];
         float ay = this.qy[o + 1] - this.qy[o];
         float az = this.qz[o + 1] - this.qz[o];
         float bx = this.qx[o + 3] - this.qx[o];
         float by = this.qy[o + 3] - this.qy[o];
         float bz = this.qz[o + 3] - this.qz[o];
         return Mth.m_14116_(Math.max(ax * ax + ay * ay + az * az, bx * bx + by * by + bz * bz));
      }

      /**
       * A lone quad with both edges over 0.09 is split 3×3; anything else is shaded quad by quad
       * in texels. Returns the index after the face.
       */
      private int face(int start, int count) {
         if (count == 1) {
            int o = start * 4;
            float ax = this.qx[o + 1] - this.qx[o];
            float ay = this.qy[o + 1] - this.qy[o];
            float az = this.qz[o + 1] - this.qz[o];
            float bx = this.qx[o + 3] - this.qx[o];
            float by = this.qy[o + 3] - this.qy[o];
            float bz = this.qz[o + 3] - this.qz[o];
            if (ax * ax + ay * ay + az * az > 0.0081F && bx * bx + by * by + bz * bz > 0.0081F) {
               this.split(start);
               return start + 1;
            }
         }

         this.texels(start, count);
         return start + count;
      }

      /**
       * True when the normal points away from the view origin, tested as normal · (corner sum) ≥
       * 0.
       */
      private boolean away(int q) {
         int o = q * 4;
         float cx = this.qx[o] + this.qx[o + 1] + this.qx[o + 2] + this.qx[o + 3];
         float cy = this.qy[o] + this.qy[o + 1] + this.qy[o + 2] + this.qy[o + 3];
         float cz = this.qz[o] + this.qz[o + 1] + this.qz[o + 2] + this.qz[o + 3];
         return this.qnx[q] * cx + this.qny[q] * cy + this.qnz[q] * cz >= 0.0F;
      }

      /**
       * Rounds a face of quads. It measures the face's extent along the first quad's edge
       * directions, then bends each corner normal by up to ±roundS and ±roundT before shading.
       */
      private void texels(int start, int count) {
         int o0 = start * 4;
         float ax = this.qx[o0 + 1] - this.qx[o0];
         float ay = this.qy[o0 + 1] - this.qy[o0];
         float az = this.qz[o0 + 1] - this.qz[o0];
         float bx = this.qx[o0 + 3] - this.qx[o0];
         float by = this.qy[o0 + 3] - this.qy[o0];
         float bz = this.qz[o0 + 3] - this.qz[o0];
         float al = Mth.m_14116_(ax * ax + ay * ay + az * az);
         float bl = Mth.m_14116_(bx * bx + by * by + bz * bz);
         if (!(al < 1.0E-7F) && !(bl < 1.0E-7F)) {
            ax /= al;
            ay /= al;
            az /= al;
            bx /= bl;
            by /= bl;
            bz /= bl;
            float x0 = this.qx[o0];
            float y0 = this.qy[o0];
            float z0 = this.qz[o0];
            float smin = Float.MAX_VALUE;
            float smax = -3.4028235E38F;
            float tmin = Float.MAX_VALUE;
            float tmax = -3.4028235E38F;
            boolean coherent = true;
            float fnx = this.qnx[start];
            float fny = this.qny[start];
            float fnz = this.qnz[start];
            int end = start + count;

            for(int q = start; q < end; ++q) {
               // A quad normal more than about 101° from the first one marks the group incoherent,
               // and it is then shaded flat.
               if (this.qnx[q] * fnx + this.qny[q] * fny + this.qnz[q] * fnz < -0.2F) {
                  coherent = false;
               }

               int o = q * 4;

               for(int k = 0; k < 4; ++k) {
                  float dx = this.qx[o + k] - x0;
                  float dy = this.qy[o + k] - y0;
                  float dz = this.qz[o + k] - z0;
                  float s = dx * ax + dy * ay + dz * az;
                  float t = dx * bx + dy * by + dz * bz;
                  smin = Math.min(smin, s);
                  smax = Math.max(smax, s);
                  tmin = Math.min(tmin, t);
                  tmax = Math.max(tmax, t);
               }
            }

            float ls = Math.max(1.0E-6F, smax - smin);
            float lt = Math.max(1.0E-6F, tmax - tmin);
            float roundS = 0.0F;
            float roundT = 0.0F;
            // The shorter side bends more: ls 0.5 and lt 0.75 give roundS 1.6 and roundT 1.6 ×
            // (0.5/0.75)² ≈ 0.71. A group of one quad gets no bend here.
            if (count > 1 && coherent) {
               float rs = lt / ls;
               float rt = ls / lt;
               roundS = 1.6F * Math.min(1.0F, rs * rs);
               roundT = 1.6F * Math.min(1.0F, rt * rt);
            } else if (!coherent) {
               ++SolarAbsorbFx.shellFlatFaces;
            }

            float pulse = 0.9F + 0.1F * this.breath;

            for(int q = start; q < end; ++q) {
               // Back-facing quads are culled, and each drawn quad reserves 4 vertices.
               if (this.away(q)) {
                  ++SolarAbsorbFx.shellCulled;
               } else {
                  if (!SolarAuraFx.room(4)) {
                     return;
                  }

                  int o = q * 4;
                  float sx = this.qx[o + 1] - this.qx[o];
                  float sy = this.qy[o + 1] - this.qy[o];
                  float sz = this.qz[o + 1] - this.qz[o];
                  float tx = this.qx[o + 3] - this.qx[o];
                  float ty = this.qy[o + 3] - this.qy[o];
                  float tz = this.qz[o + 3] - this.qz[o];
                  float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
                  float tl = Mth.m_14116_(tx * tx + ty * ty + tz * tz);
                  if (sl > 1.0E-7F) {
                     sx /= sl;
                     sy /= sl;
                     sz /= sl;
                  }

                  if (tl > 1.0E-7F) {
                     tx /= tl;
                     ty /= tl;
                     tz /= tl;
                  }

                  // Quad edges are flipped to agree with the face frame, so the bend sign stays
                  // consistent across quads.
                  float dot = sx * ax + sy * ay + sz * az;
                  if (dot < 0.0F) {
                     sx = -sx;
                     sy = -sy;
                     sz = -sz;
                  }

                  dot = tx * bx + ty * by + tz * bz;
                  if (dot < 0.0F) {
                     tx = -tx;
                     ty = -ty;
                     tz = -tz;
                  }

                  float nx = this.qnx[q];
                  float ny = this.qny[q];
                  float nz = this.qnz[q];

                  // Bend the normal toward the face edges so the flat face shades as if rounded.
                  for(int k = 0; k < 4; ++k) {
                     float x = this.qx[o + k];
                     float y = this.qy[o + k];
                     float z = this.qz[o + k];
                     float dx = x - x0;
                     float dy = y - y0;
                     float dz = z - z0;
                     dot = dx * ax + dy * ay + dz * az;
                     // ks runs from −roundS at the face's smin edge to +roundS at its smax edge.
                     float ks = roundS * (2.0F * (dot - smin) / ls - 1.0F);
                     dot = dx * bx + dy * by + dz * bz;
                     float kt = roundT * (2.0F * (dot - tmin) / lt - 1.0F);
                     this.shade(x, y, z, nx + ks * sx + kt * tx, ny + ks * sy + kt * ty, nz + ks * sz + kt * tz, pulse);
                  }

                  ++SolarAbsorbFx.shellQuads;
               }
            }

         }
      }

      // Subdivides a single large quad into a 3x3 grid so the rounded shading has vertices to vary across.
      private void split(int q) {
         // A split needs 36 vertices (9 quads); if they do not fit, this quad is not drawn.
         if (this.away(q)) {
            ++SolarAbsorbFx.shellCulled;
         } else if (!SolarAuraFx.room(36)) {
         } else {
            int o = q * 4;
            float sx = this.qx[o + 1] - this.qx[o];
            float sy = this.qy[o + 1] - this.qy[o];
            float sz = this.qz[o + 1] - this.qz[o];
            float sl = Mth.m_14116_(sx * sx + sy * sy + sz * sz);
            float tx = this.qx[o + 3] - this.qx[o];
            float ty = this.qy[o + 3] - this.qy[o];
            float tz = this.qz[o + 3] - this.qz[o];
            float tl = Mth.m_14116_(tx * tx + ty * ty + tz * tz);
            if (!(sl < 1.0E-6F) && !(tl < 1.0E-6F)) {
               sx /= sl;
               sy /= sl;
               sz /= sl;
               tx /= tl;
               ty /= tl;
               tz /= tl;
               // Same rounding rule as texels, taken from this quad's own edges.
               float rs = tl / sl;
               float rt = sl / tl;
               float roundS = 1.6F * Math.min(1.0F, rs * rs);
               float roundT = 1.6F * Math.min(1.0F, rt * rt);
               float nx = this.qnx[q];
               float ny = this.qny[q];
               float nz = this.qnz[q];
               float pulse = 0.9F + 0.1F * this.breath;

               // 4×4 points at s and t in {0, 1/3, 2/3, 1}, blended bilinearly from the corners;
               // shading is computed once per point.
               for(int j = 0; j <= 3; ++j) {
                  float t = (float)j / 3.0F;

                  for(int i = 0; i <= 3; ++i) {
                     float s = (float)i / 3.0F;
                     float w0 = (1.0F - s) * (1.0F - t);
                     float w1 = s * (1.0F - t);
                     float w2 = s * t;
                     float w3 = (1.0F - s) * t;
                     float x = w0 * this.qx[o] + w1 * this.qx[o + 1] + w2 * this.qx[o + 2] + w3 * this.qx[o + 3];
                     float y = w0 * this.qy[o] + w1 * this.qy[o + 1] + w2 * this.qy[o + 2] + w3 * this.qy[o + 3];
                     float z = w0 * this.qz[o] + w1 * this.qz[o + 1] + w2 * this.qz[o + 2] + w3 * this.qz[o + 3];
                     float ks = roundS * (2.0F * s - 1.0F);
                     float kt = roundT * (2.0F * t - 1.0F);
                     int g = j * 4 + i;
                     this.grid(g, x, y, z, nx + ks * sx + kt * tx, ny + ks * sy + kt * ty, nz + ks * sz + kt * tz, pulse);
                  }
               }

               for(int j = 0; j < 3; ++j) {
                  for(int i = 0; i < 3; ++i) {
                     // Each cell emits points a, a+1, a+5 and a+4, its four corners in a 4-wide
                     // grid.
                     int a = j * 4 + i;
                     this.corner(a);
                     this.corner(a + 1);
                     this.corner(a + 3 + 2);
                     this.corner(a + 3 + 1);
                  }
               }

               SolarAbsorbFx.shellQuads += 9L;
            }
         }
      }

      // Fresnel-like term: strongest where the normal is perpendicular to the view ray.
      private float rim(float x, float y, float z, float mx, float my, float mz) {
         float ml = Mth.m_14116_(mx * mx + my * my + mz * mz);
         float d = Mth.m_14116_(x * x + y * y + z * z);
         // cos measures how directly the normal faces the viewer, and rim = (1 − cos)³. For
         // example, cos 0.5 gives 0.125 and an edge-on normal gives 1. Degenerate input counts as
         // facing and gives 0.
         float cos = d > 1.0E-5F && ml > 1.0E-6F ? -(mx * x + my * y + mz * z) / (ml * d) : 1.0F;
         if (cos < 0.0F) {
            cos = 0.0F;
         } else if (cos > 1.0F) {
            cos = 1.0F;
         }

         float f = 1.0F - cos;
         return f * f * f;
      }

      private void shade(float x, float y, float z, float mx, float my, float mz, float pulse) {
         float rim = this.rim(x, y, z, mx, my, mz);
         // over is capped at 0.85. The colour blends from gold toward core by 0.6 × rim, and v is
         // the height along the scroll axis per 1.6 units, minus flow.
         float over = Math.min(0.85F, this.level * (this.tintOver + this.rimOver * rim) * pulse);
         float add = this.level * (this.tintAdd + this.rimAdd * rim);
         float lit = over + add;
         float c = 0.6F * rim;
         float v = ((x - this.ox) * this.ux + (y - this.oy) * this.uy + (z - this.oz) * this.uz) / 1.6F - this.flow;
         SolarAuraFx.emit(x, y, z, (SolarAuraFx.gR + (SolarAuraFx.cR - SolarAuraFx.gR) * c) * lit, (SolarAuraFx.gG + (SolarAuraFx.cG - SolarAuraFx.gG) * c) * lit, (SolarAuraFx.gB + (SolarAuraFx.cB - SolarAuraFx.gB) * c) * lit, over, SolarAuraFx.U_MID, v);
      }

      /**
       * Same values as shade, stored at GRID[g × 6] so corner can emit a point shared by up to
       * four cells.
       */
      private void grid(int g, float x, float y, float z, float mx, float my, float mz, float pulse) {
         float rim = this.rim(x, y, z, mx, my, mz);
         int k = g * 6;
         SolarAuraFx.GRID[k] = x;
         SolarAuraFx.GRID[k + 1] = y;
         SolarAuraFx.GRID[k + 2] = z;
         SolarAuraFx.GRID[k + 3] = Math.min(0.85F, this.level * (this.tintOver + this.rimOver * rim) * pulse);
         SolarAuraFx.GRID[k + 4] = this.level * (this.tintAdd + this.rimAdd * rim);
         SolarAuraFx.GRID[k + 5] = 0.6F * rim;
         SolarAuraFx.GV[g] = ((x - this.ox) * this.ux + (y - this.oy) * this.uy + (z - this.oz) * this.uz) / 1.6F - this.flow;
      }

      /**
       * Applies the current palette to a stored grid point and emits it.
       */
      private void corner(int g) {
         int k = g * 6;
         float over = SolarAuraFx.GRID[k + 3];
         float lit = over + SolarAuraFx.GRID[k + 4];
         float c = SolarAuraFx.GRID[k + 5];
         float r = SolarAuraFx.gR + (SolarAuraFx.cR - SolarAuraFx.gR) * c;
         float gr = SolarAuraFx.gG + (SolarAuraFx.cG - SolarAuraFx.gG) * c;
         float b = SolarAuraFx.gB + (SolarAuraFx.cB - SolarAuraFx.gB) * c;
         SolarAuraFx.emit(SolarAuraFx.GRID[k], SolarAuraFx.GRID[k + 1], SolarAuraFx.GRID[k + 2], r * lit, gr * lit, b * lit, over, SolarAuraFx.U_MID, SolarAuraFx.GV[g]);
      }
   }

   @Mod.EventBusSubscriber(
      modid = "brivilia",
      bus = Mod.EventBusSubscriber.Bus.MOD,
      value = {Dist.CLIENT}
   )
   public static final class Setup {
      private Setup() {
      }

      // Runs at LOWEST priority, after handlers with higher priority. It adds one AuraLayer to
      // each player renderer, slim when the skin key is "slim", and counts failures per renderer.
      @SubscribeEvent(
         priority = EventPriority.LOWEST
      )
      public static void layers(EntityRenderersEvent.AddLayers event) {
         for(String skin : event.getSkins()) {
            PlayerRenderer renderer = (PlayerRenderer)(Object)event.getSkin(skin);
            if (renderer != null) {
               try {
                  renderer.m_115326_(new AuraLayer((RenderLayerParent)renderer, "slim".equals(skin)));
                  ++SolarAbsorbFx.auraLayersAdded;
               } catch (RuntimeException e) {
                  ++SolarAbsorbFx.auraFailures;
               }
            }
         }

      }
   }

   /**
    * Render type that holds the aura's premultiplied blend setup.
    */
   private static final class Fx extends RenderType {
      private static final BlendMode OPAQUE_MODE = new BlendMode();
      private static final BlendMode EYES_MODE;
      private static final RenderStateShard.TransparencyStateShard PREMULTIPLIED;
      static final RenderType AURA;

      private Fx(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
         super(name, format, mode, size, crumbling, sort, setup, clear);
      }

      static {
         EYES_MODE = new BlendMode(GlStateManager.SourceFactor.SRC_ALPHA.value, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA.value, 32774);
         // Applying both blend modes resets the cached blend state before switching to premultiplied alpha.
         PREMULTIPLIED = new RenderStateShard.TransparencyStateShard("brivilia_premultiplied39", () -> {
            OPAQUE_MODE.m_85526_();
            EYES_MODE.m_85526_();
            RenderSystem.enableBlend();
            // Vertex colours arrive premultiplied: rgb = colour × (over + add) and alpha = over,
            // blended with ONE, ONE_MINUS_SRC_ALPHA. For example, over 0.6, add 0.18 and red 1
            // give 0.78 + destination × 0.4, so add brightens without hiding what lies behind.
            RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
         }, () -> {
            // Cleanup disables blending and restores the default blend function.
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
         });
         // Quads with buffer size 262144 on SolarAbsorbFx.ATLAS, with crumbling and sorting off.
         // Because quads draw in the order emitted, submit orders the players and record orders
         // each player's layers.
         AURA = m_173215_("brivilia_fx39_aura", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 262144, false, false, RenderType.CompositeState.m_110628_().m_173292_(f_173073_).m_173290_(new RenderStateShard.TextureStateShard(SolarAbsorbFx.ATLAS, true, false)).m_110685_(PREMULTIPLIED).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
      }
   }
}
