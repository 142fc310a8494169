/*
 * Draws a soft glow and a thin glint over each eye of a player's head in head-model space.
 * Brightness comes from FlightClient8.eyeIntensity, multiplied by a small flicker. Nothing is
 * drawn for players that fail the liveness, visibility or suit checks, or while heat vision, a
 * blast or ultimate phase 3 is active. render sets the head pose, draw emits four quads, quad
 * emits four vertices and vertex writes a clamped colour.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/** Soft eye glow and glint drawn on the head while no heat vision or blast is active. */
public final class EyeHalo9 {
    private static final ResourceLocation GLOW = new ResourceLocation(
            "brivilia", "textures/entity/eye_bloom17.png");
    private static final ResourceLocation GLINT = new ResourceLocation(
            "brivilia", "textures/entity/eye_glint17.png");
    /**
     * Eye centre offsets in the head part's space; the left eye uses -EYE_X.
     */
    private static final float EYE_X = 0.1415625F;
    private static final float EYE_Y = -0.21460937F;
    private static final float FRONT = -0.2859375F;

    private EyeHalo9() {}

    public static void render(AbstractClientPlayer player, PoseStack stack,
                              MultiBufferSource source, ModelPart head, float partialTick) {
        if (player == null || head == null || !player.m_6084_() || player.m_5833_()
                || player.m_20145_() || !ClientPowers.suited(player)) return;
        ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
        if (ClientPowers.get(player).heating() || abilities.blastTicks() > 0
                || abilities.ultimatePhase() == 3) return;
        float alpha = FlightClient8.eyeIntensity(0F, player, partialTick);
        // Intensities below 0.003, and NaN or infinite values, skip drawing.
        if (!Float.isFinite(alpha) || alpha < 0.003F) return;
        // partialTick is clamped to [0, 1]; at 0.05 per tick, time advances about one unit per
        // second at 20 ticks per second.
        float time = (player.f_19797_ + Math.max(0F, Math.min(1F, partialTick))) * 0.05F;
        // The flicker stays within 0.96 ± 0.04, that is between 0.92 and 1.0.
        float flicker = 0.960F + 0.025F * (float) Math.sin(time * 4.2)
                + 0.015F * (float) Math.sin(time * 9.3);
        stack.m_85836_();
        try {
            // Applying the head part's pose makes the quad coordinates follow head rotation; the
            // pose is popped in finally.
            head.m_104299_(stack);
            draw(source, stack, alpha * flicker);
        } finally { stack.m_85849_(); }
    }

    static void draw(MultiBufferSource source, PoseStack stack, float alpha) {
        VertexConsumer glow = source.m_6299_(RenderType.m_110488_(GLOW));
        // The glow is 0.186 by 0.082 at 72% of the alpha; the glint is wide and thin (0.364 by
        // 0.012) at 55% and sits slightly further forward, at z -0.2879 against -0.2859, so it
        // lies in front of the glow.
        quad(glow, stack, -EYE_X, EYE_Y, FRONT, 0.093F, 0.041F, alpha * 0.72F);
        quad(glow, stack, EYE_X, EYE_Y, FRONT, 0.093F, 0.041F, alpha * 0.72F);
        VertexConsumer glint = source.m_6299_(RenderType.m_110488_(GLINT));
        quad(glint, stack, -EYE_X, EYE_Y, -0.2879375F, 0.182F, 0.006F, alpha * 0.55F);
        quad(glint, stack, EYE_X, EYE_Y, -0.2879375F, 0.182F, 0.006F, alpha * 0.55F);
    }

    private static void quad(VertexConsumer consumer, PoseStack stack, float cx, float cy, float z,
                             float hw, float hh, float alpha) {
        // Corners are emitted in order, top-left UV (0,0) around to (1,0), matching the texture's
        // corners.
        vertex(consumer, stack, cx - hw, cy - hh, z, 0F, 0F, alpha);
        vertex(consumer, stack, cx - hw, cy + hh, z, 0F, 1F, alpha);
        vertex(consumer, stack, cx + hw, cy + hh, z, 1F, 1F, alpha);
        vertex(consumer, stack, cx + hw, cy - hh, z, 1F, 0F, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack stack, float x, float y,
                               float z, float u, float v, float alpha) {
        // The clamped value is used for all four colour channels, so colour and alpha fade
        // together; the normal faces -z.
        float color = Math.max(0F, Math.min(1F, alpha));
        consumer.m_252986_(stack.m_85850_().m_252922_(), x, y, z)
                .m_85950_(color, color, color, color).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(stack.m_85850_().m_252943_(), 0F, 0F, -1F).m_5752_();
    }
}
