/*
 * Draws the mech with the vanilla mob renderer around LexMechModel40, adding damage, glow and heat
 * layers over the base texture. The render override skips hidden mechs and sets the shadow radius
 * by fallen state. It also zeroes the death and hurt timers only for the parent draw and restores
 * them in a finally block. A rendering flag marks that draw, so a nested call that reaches this
 * method goes straight to the parent.
 */
package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.lexmech40.LexMech40;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class LexMechRenderer40 extends MobRenderer<LexMech40, LexMechModel40> {
    public static final ResourceLocation TEX = new ResourceLocation("brivilia", "textures/entity/lexmech/lexcorp_mech.png");
    public static final ResourceLocation GLOW = new ResourceLocation("brivilia", "textures/entity/lexmech/lexcorp_mech_glow.png");
    public static final ResourceLocation DAMAGE = new ResourceLocation("brivilia", "textures/entity/lexmech/lexcorp_mech_damage.png");

    public LexMechRenderer40(EntityRendererProvider.Context ctx) {
        // The initial shadow radius of 2.1 equals the standing value the render call sets each
        // frame.
        super(ctx, new LexMechModel40(ctx.m_174023_(LexMechModel40.LAYER)), 2.1f);
        this.f_114478_ = 0.9f;
        // Damage first, then glow, then heat.
        m_115326_(new Damage(this));
        m_115326_(new Glow(this));
        m_115326_(new Heat(this));
    }

    @Override
    public ResourceLocation m_5478_(LexMech40 mech) {
        return TEX;
    }

    // No sideways death flip; dying is animated by the pose.
    @Override
    protected float m_6441_(LexMech40 mech) {
        return 0f;
    }

    /**
     * True only while this renderer's parent draw is in progress.
     */
    private boolean rendering;

    public static long renderedFrames;

    @Override
    public void m_7392_(LexMech40 mech, float yaw, float pt, PoseStack stack, MultiBufferSource buffers, int light) {
        // Nested calls skip the hidden check, shadow change and timer swap, because the outer call
        // has already done them.
        if (rendering) {
            // Re-entrant call from the draw below.
            super.m_7392_(mech, yaw, pt, stack, buffers, light);
            return;
        }

        // Hidden mechs draw nothing and cast no shadow.
        if (LexMechFx40.hidden(mech)) { this.f_114477_ = 0; return; }
        // A fallen mech gets the larger shadow radius, 2.6 instead of 2.1.
        this.f_114477_ = mech.fallen() ? 2.6f : 2.1f;

        // The death and hurt timers are zeroed for the vanilla draw, so it adds no
        // death tilt or red flash, and restored afterwards.
        int dt = mech.f_20919_, ht = mech.f_20916_;
        rendering = true;
        try {
            // Receives the real death time before it is zeroed.
            LexMechFx40.renderDeath(mech, dt);
            mech.f_20919_ = 0;
            mech.f_20916_ = 0;
            super.m_7392_(mech, yaw, pt, stack, buffers, light);
            renderedFrames++;
        } finally {
            mech.f_20919_ = dt;
            mech.f_20916_ = ht;
            rendering = false;
        }
    }

    // Full-bright glow; dimmer when not alert, flickering out over the first 30 death ticks.
    static final class Glow extends RenderLayer<LexMech40, LexMechModel40> {
        Glow(RenderLayerParent<LexMech40, LexMechModel40> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, LexMech40 mech, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            float death = LexMechFx40.deathTicks(mech);
            // While dying, the envelope falls linearly from 1 to 0 over 30 ticks (0.5 at tick 15)
            // and is scaled by 0.6 + 0.4*m_14031_(death*1.7). While alive, the value is 1 when
            // alert and 0.72 otherwise.
            float k = death > 0
                    ? Math.max(0f, 1f - death / 30f) * (0.6f + 0.4f * Mth.m_14031_(death * 1.7f))
                    : (mech.alert() ? 1f : 0.72f);
            // This also skips every death tick from 30 on, where the envelope is clamped to 0.
            if (k <= 0.01f) return;
            VertexConsumer out = buffers.m_6299_(RenderType.m_110488_(GLOW));
            // The packed light value replaces the world light for the full-bright look; k tints
            // all three channels equally, and alpha stays 1.
            m_117386_().m_7695_(stack, out, 15728640, OverlayTexture.f_118083_, k, k, k, 1f);
        }
    }

    // Damage overlay fades in below 85% health and is full while dying.
    static final class Damage extends RenderLayer<LexMech40, LexMechModel40> {
        Damage(RenderLayerParent<LexMech40, LexMechModel40> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, LexMech40 mech, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // A non-positive max health is treated as full health, avoiding a division by zero.
            float hp = mech.m_21233_() <= 0 ? 1 : mech.m_21223_() / mech.m_21233_();
            // Alpha ramps from 0 at 85% health to 1 at 25%; at 55% it is (0.85-0.55)/0.6 = 0.5.
            float a = LexMechFx40.deathTicks(mech) > 0 ? 1f : Mth.m_14036_((0.85f - hp) / 0.6f, 0f, 1f);
            if (a <= 0.02f) return;
            VertexConsumer out = buffers.m_6299_(RenderType.m_110473_(DAMAGE));
            // Unlike the glow, uses the world light and varies alpha instead of colour.
            m_117386_().m_7695_(stack, out, light, OverlayTexture.f_118083_, 1f, 1f, 1f, a);
        }
    }

    // Heat effects, drawn by LexMechHeat40.
    static final class Heat extends RenderLayer<LexMech40, LexMechModel40> {
        Heat(RenderLayerParent<LexMech40, LexMechModel40> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light, LexMech40 mech, float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            // Hands over the layer's model, already posed for this frame, together with the
            // partial tick.
            LexMechHeat40.render(stack, buffers, mech, m_117386_(), partialTicks);
        }
    }
}
