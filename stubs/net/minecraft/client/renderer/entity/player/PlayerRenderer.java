// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.kosmx.playerAnim.impl.IPlayerModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws a player with the wide or slim player model, between RenderPlayerEvent Pre and Post. */
public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new AnimatedModel(context.m_174023_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim), 0.5f);
        // Only the armour layer is added here, unlike Minecraft, which also adds held-item, arrow,
        // cape, elytra, custom-head, parrot and other layers.
        m_115326_(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5f), 0.0f), 64, 32).m_171564_()),
                new HumanoidModel<>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0f), 0.0f), 64, 32).m_171564_())));
    }

    /**
     * The player model as playerAnimator's mixin makes it (IPlayerModel). Only the renderer's own
     * models carry it: a PlayerModel cannot implement it statically, as the mod tests it by pattern.
     */
    static final class AnimatedModel extends PlayerModel<AbstractClientPlayer> implements IPlayerModel {
        AnimatedModel(ModelPart root, boolean slim) {
            super(root, slim);
        }
    }

    @Override
    public ResourceLocation m_5478_(AbstractClientPlayer player) {
        return player.m_108560_();
    }

    @Override
    public void m_7392_(AbstractClientPlayer player, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(player, this, partialTick, pose, buffers, light))) return;
        setModelProperties(player);
        if (player instanceof dev.kosmx.playerAnim.impl.IAnimatedPlayer animated) {
            animated.playerAnimator_getAnimation().setTickDelta(partialTick);
        }
        super.m_7392_(player, yaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, this, partialTick, pose, buffers, light));
    }

    private void setModelProperties(AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        // A spectator has every part hidden here, unlike Minecraft, which keeps the head and hat
        // shown; the skin-part toggles and arm poses the game also sets at this point are not set.
        model.m_8009_(!player.m_5833_());
        model.f_102817_ = player.m_6047_();
    }

    /** renderRightHand (first person) */
    public void m_117770_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        renderHand(pose, buffers, light, player, model.f_102811_, model.f_103375_);
    }

    /** renderLeftHand (first person) */
    public void m_117813_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        renderHand(pose, buffers, light, player, model.f_102812_, model.f_103374_);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            ModelPart arm, ModelPart sleeve) {
        PlayerModel<AbstractClientPlayer> model = m_7200_();
        setModelProperties(player);
        model.f_102608_ = 0.0f;
        model.f_102817_ = false;
        model.f_102818_ = 0.0f;
        model.m_6973_(player, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        arm.f_104203_ = 0.0f;
        RenderType type = RenderType.m_110452_(player.m_108560_());
        arm.m_104301_(pose, buffers.m_6299_(type), light, OverlayTexture.f_118083_);
        sleeve.f_104203_ = 0.0f;
        sleeve.m_104301_(pose, buffers.m_6299_(RenderType.m_110473_(player.m_108560_())), light, OverlayTexture.f_118083_);
    }
}
