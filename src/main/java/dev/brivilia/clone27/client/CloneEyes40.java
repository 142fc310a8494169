/*
 * Draws the clone's glowing eyes, an idle bloom and glint overlay, and a tinted aura shell. The
 * eye brightness is the larger of the fire intensity from CloneBeams40 and a flickering idle
 * level, and is applied to the head part. While the idle glow is on and intensity stays below
 * 0.05, two textured quads per eye are added in head space, fading as intensity rises.
 * CloneFx27.aura drives a second, slightly enlarged pass of the whole model. Public static
 * counters and last values record what each frame drew.
 */
package dev.brivilia.clone27.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.client.CloneBeams40;
import dev.brivilia.clone27.SupermanClone27;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CloneEyes40 extends RenderLayer<SupermanClone27, CloneModel27> {
    public static final ResourceLocation EYES = new ResourceLocation("brivilia", "textures/entity/superman_clone_eyes.png");
    public static final ResourceLocation GLOW = new ResourceLocation("brivilia", "textures/entity/superman_clone_glow.png");
    private static final ResourceLocation BLOOM = new ResourceLocation("brivilia", "textures/entity/eye_bloom17.png");
    private static final ResourceLocation GLINT = new ResourceLocation("brivilia", "textures/entity/eye_glint17.png");

    public CloneEyes40(RenderLayerParent<SupermanClone27, CloneModel27> parent) {
        super(parent);
    }

    /**
     * Eye centres sit 0.10625 either side of the middle at height -0.28125 in head space; the
     * quads mirror EYE_X.
     */
    static final float EYE_X = 0.10625F;
    static final float EYE_Y = -0.28125F;
    // Depth of the eye face in head space.
    static final float FRONT = -0.281F;
    // Brightness of the idle eye glow.
    static final float IDLE = 0.55F;

    /**
     * Counters grow by one for each frame a part is drawn.
     */
    public static long fireGlowFrames;
    public static long idleGlowFrames;
    public static long auraFrames;
    public static float lastEyeGlow;
    public static float lastAura;

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, SupermanClone27 clone, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        // Nothing is drawn when either entity check fails.
        if (clone.m_20145_() || !clone.m_6084_()) {
            return;
        }
        CloneModel27 model = m_117386_();
        float intensity = Mth.m_14036_(CloneBeams40.eyeIntensity(clone, partialTicks), 0.0F, 1.0F);
        // t grows 0.05 per tick; the two sines keep the flicker between 0.92 and 1.0, so the idle
        // glow runs from about 0.506 to 0.55.
        float t = (clone.f_19797_ + partialTicks) * 0.05F;
        float idleFlicker = 0.96F
                + 0.025F * Mth.m_14031_(t * 4.2F)
                + 0.015F * Mth.m_14031_(t * 9.3F);
        float idle = clone.eyes() ? IDLE * idleFlicker : 0.0F;
        float glow = Math.max(intensity, idle);
        if (glow > 0.003F) {
            VertexConsumer out = buffers.m_6299_(RenderType.m_110488_(EYES));
            model.f_102808_.m_104306_(pose, out, 15728880, OverlayTexture.f_118083_, glow, glow, glow, 1.0F);
            lastEyeGlow = glow;
            // Counts fire frames only when the fire outshines the idle glow.
            if (intensity > idle) {
                fireGlowFrames++;
            }
        }
        if (idle > 0.003F && intensity < 0.05F) {
            pose.m_85836_();
            // Place the quads in head space.
            model.f_102808_.m_104299_(pose);
            // The idle glow fades out as the fire intensity rises.
            float idle2 = (idle / IDLE) * (1.0F - intensity / 0.05F);

            VertexConsumer bloom = buffers.m_6299_(RenderType.m_110488_(BLOOM));
            quad(bloom, pose, -EYE_X, EYE_Y, -0.283F, 0.093F, 0.041F, idle2 * 0.72F);
            quad(bloom, pose, EYE_X, EYE_Y, -0.283F, 0.093F, 0.041F, idle2 * 0.72F);
            VertexConsumer glint = buffers.m_6299_(RenderType.m_110488_(GLINT));
            // Glints sit at -0.285, just in front of the bloom at -0.283, and are wider but much
            // flatter.
            quad(glint, pose, -EYE_X, EYE_Y, -0.285F, 0.182F, 0.006F, idle2 * 0.55F);
            quad(glint, pose, EYE_X, EYE_Y, -0.285F, 0.182F, 0.006F, idle2 * 0.55F);
            pose.m_85849_();
            idleGlowFrames++;
        }

        float aura = CloneFx27.aura(clone, partialTicks);
        lastAura = aura;
        if (aura > 0.003F) {
            // Slow pulse of the aura brightness.
            float tint = 0.85F + 0.15F * Mth.m_14031_((clone.f_19797_ + partialTicks) * 0.08F);
            // tint swings between 0.7 and 1.0; the colour channels are multiplied by alpha to give
            // a warm tint that fades with the aura.
            float alpha = 0.42F * aura * tint;
            pose.m_85836_();
            // Scale the aura shell slightly larger than the body around y = 0.75.
            pose.m_252880_(0.0F, 0.75F, 0.0F);
            pose.m_85841_(1.07F, 1.035F, 1.07F);
            pose.m_252880_(0.0F, -0.75F, 0.0F);
            VertexConsumer out = buffers.m_6299_(RenderType.m_110488_(GLOW));
            model.m_7695_(pose, out, 15728880, OverlayTexture.f_118083_, 1.0F * alpha, 0.77F * alpha, 0.24F * alpha, 1.0F);
            pose.m_85849_();
            auraFrames++;
        }
    }

    /**
     * Emits the four corners of an axis-aligned rectangle at depth faceZ, with texture coordinates
     * running 0 to 1 across it.
     */
    private static void quad(VertexConsumer out, PoseStack pose, float centreX, float centreY,
                             float faceZ, float halfW, float halfH, float alpha) {
        vertex(out, pose, centreX - halfW, centreY - halfH, faceZ, 0.0F, 0.0F, alpha);
        vertex(out, pose, centreX - halfW, centreY + halfH, faceZ, 0.0F, 1.0F, alpha);
        vertex(out, pose, centreX + halfW, centreY + halfH, faceZ, 1.0F, 1.0F, alpha);
        vertex(out, pose, centreX + halfW, centreY - halfH, faceZ, 1.0F, 0.0F, alpha);
    }

    /**
     * Every colour channel equals the clamped alpha, and each vertex gets the normal (0, 0, -1).
     */
    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float z, float u, float v, float alpha) {
        // Keep the colour and alpha within 0..1.
        alpha = Mth.m_14036_(alpha, 0.0F, 1.0F);
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, z).m_85950_(alpha, alpha, alpha, alpha).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(pose.m_85850_().m_252943_(), 0.0F, 0.0F, -1.0F).m_5752_();
    }

}
