package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/**
 * Hook for an optional Clark look. {@link #state} reports {@code SUPERMAN}
 * while no {@link Look} is bound.
 */
public final class ClarkHook45 {
    private ClarkHook45() {}

    public static final int SUPERMAN = 0;
    public static final int CLARK = 1;
    /**
     * Values returned by state(). SUPERMAN is also the fallback.
     */
    public static final int CLARK_OPEN = 2;

    /** The bound Clark look, or null. */
    public static volatile Look look;

    /** Optional Clark look. */
    public interface Look {
        int state(AbstractClientPlayer player, float partialTick);

        /** Full-body rendering of the look. */
        void body(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                  AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model,
                  boolean slim, float partialTick, int state);

        /** Head rendering of the look. */
        void head(PoseStack pose, MultiBufferSource buffers, ModelPart head,
                  AbstractClientPlayer player, int light, int color, float partialTick);

        /** First-person arm rendering of the look. */
        boolean firstPerson(PoseStack pose, MultiBufferSource buffers, int light,
                            AbstractClientPlayer player, ModelPart armPart,
                            boolean right, boolean slim);

        ResourceLocation wholeTexture();
    }

    /** SUPERMAN when no look is bound or the look fails. */
    public static int state(AbstractClientPlayer player, float partialTick) {
        // Read once, so the null check and the call use the same instance even if the field is
        // rebound.
        Look current = look;
        if (current == null) return SUPERMAN;
        try {
            return current.state(player, partialTick);
        } catch (RuntimeException | LinkageError error) {
            return SUPERMAN;
        }
    }

    public static void syncBends(PlayerModel<?> model, AbstractClientPlayer player) {
        SuperSuitLayer.syncBends(model, player);
    }
}
