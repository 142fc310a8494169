/*
 * Draws per-player effects into the world at the after-particles render stage. render walks the
 * level's players, skips those with phase 0 or failing two further checks, and moves the pose
 * stack to each player's interpolated feet relative to the camera. It then sends phase 2 to
 * whirlwind and phase 1 to flare. Both emit quads of four vertices into one shared buffer source
 * and report whether they drew; only then does render end the batches for the three textures.
 */
package dev.brivilia.clark45.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.clark45.Clark45;
import dev.brivilia.client.SuitTexture37;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-world effects drawn around players:
 *
 * <ul>
 * <li><b>Whirlwind</b> (phase 2) &mdash; a textured shell around the body
 *     plus a layered spinning funnel.</li>
 * <li><b>Flare</b> (phase 1) &mdash; a short camera-facing glow in front of
 *     the body.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ClarkFx45 {

    static final ResourceLocation WHIRL = ClarkLook45.tex("whirl");
    static final ResourceLocation BLUR  = ClarkLook45.tex("blur");
    static final ResourceLocation FLARE = ClarkLook45.tex("flare");

    private ClarkFx45() {}

    /**
     * Issues the same texture requests whose true result later gates each draw path, so requesting
     * ahead of time lets them be answered before first use.
     */
    static void prepare() {
        SuitTexture37.request(WHIRL);
        SuitTexture37.request(BLUR);
        SuitTexture37.request(FLARE);
    }

    /** Frame counters and the last computed effect strengths. */
    public static long funnelFrames, shellFrames, flareFrames;
    /**
     * Written by every whirlwind call, so with several phase-2 players these hold the values of
     * the last one processed in the frame.
     */
    public static float lastShell, lastFunnel;

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns here, so the effects are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float partial = event.getPartialTick();
        Camera camera = event.getCamera();
        Vec3 cp = camera.m_90583_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        boolean any = false;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            int phase = Clark45.phase(player);
            // Phase 0 means no effect; the two further boolean checks also skip the player.
            if (phase == 0 || player.m_20145_() || player.m_5833_()) continue;
            float age = Clark45.age(player, partial);
            Vec3 feet = player.m_20318_(partial);
            PoseStack ps = event.getPoseStack();
            ps.m_85836_();
            try {
                // Translating by feet minus camera puts the local origin at the feet, so every
                // height below is measured up from there.
                ps.m_85837_(feet.f_82479_ - cp.f_82479_, feet.f_82480_ - cp.f_82480_, feet.f_82481_ - cp.f_82481_);
                // Light is sampled one block above the feet, at body height rather than at the
                // floor.
                int light = LevelRenderer.m_109541_(mc.f_91073_,
                        BlockPos.m_274561_(feet.f_82479_, feet.f_82480_ + 1.0, feet.f_82481_));
                if (phase == 2) {
                    // cp minus feet is the horizontal and vertical vector from the feet to the
                    // camera; whirlwind uses only its x and z.
                    any |= whirlwind(ps, buffers, player, age, light, cp.m_82546_(feet));
                } else if (phase == 1 && (player != mc.f_91074_
                        || !ClarkCamera45.active())) {
                    // The local player's flare is skipped while the custom
                    // camera is active.
                    any |= flare(ps, buffers, player, age, camera);
                }
            } finally {
                // Popping in finally keeps the stack balanced for the next player even if drawing
                // throws.
                ps.m_85849_();
            }
        }
        // Batches are ended only when some effect emitted geometry, in the order blur, whirl,
        // flare.
        if (any) {
            buffers.m_109912_(RenderType.m_110473_(BLUR));
            buffers.m_109912_(RenderType.m_110473_(WHIRL));
            buffers.m_109912_(RenderType.m_234338_(FLARE));
        }
    }

    static boolean whirlwind(PoseStack ps, MultiBufferSource buffers,
                             AbstractClientPlayer player, float age, int light,
                             Vec3 toCamera) {
        float shell = ClarkShapes45.shell(age);
        float funnel = ClarkShapes45.funnel(age);
        lastShell = shell; lastFunnel = funnel;
        if (shell <= 0.01F && funnel <= 0.01F) return false;
        // Both textures are requested even when one effect has faded; a texture that isn't ready
        // skips only its own part.
        boolean blurReady = SuitTexture37.request(BLUR);
        boolean whirlReady = SuitTexture37.request(WHIRL);
        float spin = ClarkShapes45.spinAngle(age);
        Matrix4f pose = ps.m_85850_().m_252922_();
        Matrix3f normal = ps.m_85850_().m_252943_();
        // Uses the same convention as ring, where x is radius times cosine and z is radius times
        // sine, so the angles are comparable.
        double camAng = Math.atan2(toCamera.f_82481_, toCamera.f_82479_);

        // ---- the shell: a textured column around the body whose alpha
        // depends on how much each segment faces the camera
        if (shell > 0.01F && blurReady) {
            VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(BLUR));
            // The argument is 0 at age 18 and 1 at age 22, so the shell colour blends between the
            // two palettes over those four ticks.
            float mix = ClarkShapes45.smooth((age - 18.0F) / 4.0F);
            // 36 segments by 24 rows gives 864 quads, with rows stepping 1.95 / 24 = 0.08125 up
            // the body.
            int segs = 36;
            int rows = 24;
            float base = (float) Math.toRadians(-spin);
            for (int r = 0; r < rows; r++) {
                float h0 = 1.95F * r / rows;
                float h1 = 1.95F * (r + 1) / rows;
                float r0 = ClarkShapes45.shellRadius(h0);
                float r1 = ClarkShapes45.shellRadius(h1);
                float[] c0 = colour(h0, mix);
                float[] c1 = colour(h1, mix);
                for (int s = 0; s < segs; s++) {
                    float ang0 = base + 6.2831855F * s / segs;
                    float ang1 = base + 6.2831855F * (s + 1) / segs;
                    float am = (ang0 + ang1) * 0.5F;
                    // Cosine of the gap between segment mid-angle and camera angle: 1 for the
                    // segment facing the camera, -1 for the one directly behind.
                    float facing = (float) Math.cos(am - camAng);
                    float a0 = shell * ClarkShapes45.shellAlpha(h0, facing);
                    float a1 = shell * ClarkShapes45.shellAlpha(h1, facing);
                    float u0 = (float) s / segs;
                    float u1 = (float) (s + 1) / segs;
                    // v runs from 1 at the feet to 0 at height 1.95.
                    float v0 = 1.0F - h0 / 1.95F;
                    float v1 = 1.0F - h1 / 1.95F;
                    float nx = Mth.m_14089_(am);
                    float nz = Mth.m_14031_(am);
                    // Corners go bottom-left, bottom-right, top-right, top-left to form one quad;
                    // all four share one flat normal from the segment's mid-angle.
                    ring(out, pose, normal, r0, h0, ang0, u0, v0, c0, a0, nx, nz, light);
                    ring(out, pose, normal, r0, h0, ang1, u1, v0, c0, a0, nx, nz, light);
                    ring(out, pose, normal, r1, h1, ang1, u1, v1, c1, a1, nx, nz, light);
                    ring(out, pose, normal, r1, h1, ang0, u0, v1, c1, a1, nx, nz, light);
                }
            }
            shellFrames++;
        }

        // ---- the layered funnel (palette switches at age 20)
        if (funnel > 0.01F && whirlReady) {
            VertexConsumer out = buffers.m_6299_(
                    RenderType.m_110473_(WHIRL));
            // Each layer row holds red, green, blue and a base alpha.
            boolean clark = age >= 20.0F;
            float[][] layers = clark
                    ? new float[][]{{0.66F, 0.72F, 0.82F, 1.0F},
                                    {0.97F, 0.98F, 1.0F, 0.95F},
                                    {0.74F, 0.78F, 0.84F, 0.8F}}
                    : new float[][]{{0.6F, 0.72F, 0.98F, 1.0F},
                                    {0.98F, 0.58F, 0.6F, 0.9F},
                                    {1.0F, 1.0F, 1.0F, 0.85F}};
            int segs = 40;
            int bands = 10;
            for (int layer = 0; layer < layers.length; layer++) {
                // Layers widen to 1.0, 1.14 and 1.28 times the radius, spin at 0.8, 0.95 and 1.1
                // times the shell spin, and are offset by 67 degrees each.
                float depth = 1.0F + 0.14F * layer;
                float lean = (float) Math.toRadians(
                        -spin * (0.8F + 0.15F * layer) + layer * 67.0F);
                float[] tint = layers[layer];
                for (int b = 0; b < bands; b++) {
                    float h0 = 2.55F * b / bands;
                    float h1 = 2.55F * (b + 1) / bands;
                    float r0 = ClarkShapes45.funnelRadius(h0, age) * depth;
                    float r1 = ClarkShapes45.funnelRadius(h1, age) * depth;
                    // The sine fades both ends: at h = 0 it gives sin(pi * 0.0588), about 0.18;
                    // near h = 1.2 it is almost 1; at h = 2.55 the ratio reaches 1 and alpha
                    // becomes 0.
                    float a0 = tint[3] * funnel
                            * (float) Math.sin(Math.PI * Math.min(1.0, (h0 + 0.15) / 2.55F));
                    float a1 = tint[3] * funnel
                            * (float) Math.sin(Math.PI * Math.min(1.0, (h1 + 0.15) / 2.55F));
                    for (int s = 0; s < segs; s++) {
                        float ang0 = lean + 6.2831855F * s / segs;
                        float ang1 = lean + 6.2831855F * (s + 1) / segs;
                        // Shifting u by 0.31 per layer makes layers sample different texture
                        // columns; later layers' u goes past 1.
                        float u0 = (float) s / segs + layer * 0.31F;
                        float u1 = (float) (s + 1) / segs + layer * 0.31F;
                        float v0 = 1.0F - (float) b / bands;
                        float v1 = 1.0F - (float) (b + 1) / bands;
                        float am = (ang0 + ang1) * 0.5F;
                        float nx = Mth.m_14089_(am);
                        float nz = Mth.m_14031_(am);
                        ring(out, pose, normal, r0, h0, ang0, u0, v0, tint, a0, nx, nz, light);
                        ring(out, pose, normal, r0, h0, ang1, u1, v0, tint, a0, nx, nz, light);
                        ring(out, pose, normal, r1, h1, ang1, u1, v1, tint, a1, nx, nz, light);
                        ring(out, pose, normal, r1, h1, ang0, u0, v1, tint, a1, nx, nz, light);
                    }
                }
            }
            funnelFrames++;
        }
        // Returns true once either strength passes the threshold, even if neither texture was
        // ready, which still makes render end the batches.
        return true;
    }
    /**
     * Linear blend: mix 0 yields the false palette, 1 the true palette, and 0.5 their midpoint; a
     * fresh three-element array is returned.
     */
    static float[] colour(float height, float mix) {
        ClarkShapes45.shellColour(false, height, RGB_A);
        ClarkShapes45.shellColour(true, height, RGB_B);
        return new float[]{
                RGB_A[0] + (RGB_B[0] - RGB_A[0]) * mix,
                RGB_A[1] + (RGB_B[1] - RGB_A[1]) * mix,
                RGB_A[2] + (RGB_B[2] - RGB_A[2]) * mix};
    }

    /**
     * Scratch arrays overwritten by every colour call before being read.
     */
    private static final float[] RGB_A = new float[3], RGB_B = new float[3];

    /**
     * Emits one vertex at polar position (radius, angle) at the given height, with a horizontal
     * normal. Alpha is clamped into 0..1 whatever product the caller passes.
     */
    static void ring(VertexConsumer out, Matrix4f pose, Matrix3f normal,
                     float radius, float height, float angle, float u, float v,
                     float[] rgb, float alpha, float nx, float nz, int light) {
        out.m_252986_(pose, radius * Mth.m_14089_(angle), height, radius * Mth.m_14031_(angle))
                .m_85950_(rgb[0], rgb[1], rgb[2], Math.max(0.0F, Math.min(1.0F, alpha)))
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(normal, nx, 0.0F, nz).m_5752_();
    }

    // ---- the flare

    static boolean flare(PoseStack ps, MultiBufferSource buffers,
                         AbstractClientPlayer player, float age, Camera camera) {
        float local = age - 45.0F;
        // The flare exists only from age 39 to age 54, that is, 6 ticks before to 9 ticks after
        // age 45.
        if (local < -6.0F || local > 9.0F) return false;
        if (!SuitTexture37.request(FLARE)) return false;
        // Alpha rises over the 6 ticks before age 45 and falls over the 9 after; at local -3 it is
        // smooth(0.5).
        float alpha = local < 0
                ? ClarkShapes45.smooth((local + 6.0F) / 6.0F)
                : 1.0F - ClarkShapes45.smooth(local / 9.0F);
        // The argument reaches 1 at local 3, so the half-size grows from 0.5 at age 39 to its full
        // value by age 48.
        float reach = 0.5F + 1.6F * ClarkShapes45.smooth((local + 6.0F) / 9.0F);
        // Converts body yaw from degrees to radians.
        float yaw = player.f_20883_ * 0.017453292F;
        ps.m_85836_();
        try {
            // slightly in front of the body, at chest height
            ps.m_252880_(-Mth.m_14031_(yaw) * 0.3F, 1.22F, Mth.m_14089_(yaw) * 0.3F);
            // Rotating by the camera orientation turns the quad in the local XY plane to face the
            // camera.
            ps.m_252781_(camera.m_253121_());
            Matrix4f pose = ps.m_85850_().m_252922_();
            Matrix3f normal = ps.m_85850_().m_252943_();
            VertexConsumer out = buffers.m_6299_(
                    RenderType.m_234338_(FLARE));
            float r = reach;
            // Packed full-bright light, so the glow ignores world lighting.
            int light = 0xF000F0;
            // Corners run counter-clockwise from bottom-left; v is 1 at the bottom and 0 at the
            // top so the texture stands upright.
            out.m_252986_(pose, -r, -r, 0.0F).m_85950_(1.0F, 0.95F, 0.8F, alpha)
                    .m_7421_(0.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
            out.m_252986_(pose, r, -r, 0.0F).m_85950_(1.0F, 0.95F, 0.8F, alpha)
                    .m_7421_(1.0F, 1.0F).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
            out.m_252986_(pose, r, r, 0.0F).m_85950_(1.0F, 0.95F, 0.8F, alpha)
                    .m_7421_(1.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
            out.m_252986_(pose, -r, r, 0.0F).m_85950_(1.0F, 0.95F, 0.8F, alpha)
                    .m_7421_(0.0F, 0.0F).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(light).m_252939_(normal, 0.0F, 0.0F, 1.0F).m_5752_();
            flareFrames++;
        } finally {
            // Undoes only this method's push; render's own pop follows.
            ps.m_85849_();
        }
        return true;
    }

}
