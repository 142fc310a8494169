package dev.brivilia.clark45.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.clark45.Clark45;
import dev.brivilia.client.ClarkHook45;
import dev.brivilia.client.SuitTexture37;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * The Clark look bound into {@link ClarkHook45}: Clark's clothes, or the torn-open shirt over the
 * suit, drawn on the player's posed model with HD skins loaded through {@link SuitTexture37}.
 * A skin that is not resident yet draws nothing, so the suit shows until it is.
 */
public final class ClarkLook45 implements ClarkHook45.Look {
    static final ResourceLocation CLARK = tex("clark");
    static final ResourceLocation CLARK_SLIM = tex("clark_slim");
    static final ResourceLocation OPEN = tex("clark_open");
    static final ResourceLocation OPEN_SLIM = tex("clark_open_slim");

    public static long bodyFrames, headFrames, armFrames, notReady;

    public ClarkLook45() {
    }

    /** A Clark texture by name, under textures/entity/clark45. */
    static ResourceLocation tex(String name) {
        return new ResourceLocation("brivilia", "textures/entity/clark45/" + name + ".png");
    }

    /** Requests the Clark skin (or the open-shirt skin) and returns it; both body widths are asked for. */
    static ResourceLocation texture(boolean open) {
        SuitTexture37.request(open ? OPEN_SLIM : CLARK_SLIM);
        SuitTexture37.request(open ? OPEN : CLARK);
        return open ? OPEN : CLARK;
    }

    private static ResourceLocation skin(int state, boolean slim) {
        boolean open = state == ClarkHook45.CLARK_OPEN;
        return open ? (slim ? OPEN_SLIM : OPEN) : (slim ? CLARK_SLIM : CLARK);
    }

    @Override
    public int state(AbstractClientPlayer player, float partialTick) {
        return switch (Clark45.look(player, partialTick)) {
            case Clark45.LOOK_CLARK -> ClarkHook45.CLARK;
            case Clark45.LOOK_CLARK_OPEN -> ClarkHook45.CLARK_OPEN;
            default -> ClarkHook45.SUPERMAN;
        };
    }

    @Override
    public void body(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
            boolean slim, float partialTick, int state) {
        if (state == ClarkHook45.SUPERMAN) return;
        ResourceLocation tex = skin(state, slim);
        if (!SuitTexture37.request(tex)) {
            notReady++;
            return;
        }
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(tex));
        // The head stays the player's own; the clothes cover body, arms and legs with their
        // outer layers, in the parent's live pose.
        ModelPart[] parts = {model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_,
                model.f_103378_, model.f_103376_, model.f_103375_, model.f_103374_, model.f_103377_};
        for (ModelPart part : parts) {
            if (part != null && part.f_104207_) part.m_104301_(pose, out, light, overlay);
        }
        bodyFrames++;
    }

    @Override
    public void head(PoseStack pose, MultiBufferSource buffers, ModelPart head,
            AbstractClientPlayer player, int light, int overlay, float partialTick) {
        int state = state(player, partialTick);
        if (state == ClarkHook45.SUPERMAN || head == null) return;
        ResourceLocation tex = skin(state, false);
        if (!SuitTexture37.request(tex)) return;
        head.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(tex)), light, overlay);
        headFrames++;
    }

    @Override
    public boolean firstPerson(PoseStack pose, MultiBufferSource buffers, int light,
            AbstractClientPlayer player, ModelPart armPart, boolean right, boolean slim) {
        int state = state(player, 1.0F);
        if (state == ClarkHook45.SUPERMAN || armPart == null) return false;
        ResourceLocation tex = skin(state, slim);
        if (!SuitTexture37.request(tex)) return false;
        armPart.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(tex)), light,
                OverlayTexture.f_118083_);
        armFrames++;
        return true;
    }

    @Override
    public ResourceLocation wholeTexture() {
        return CLARK;
    }
}
