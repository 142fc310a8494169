// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Draws items. The stand-in has no item models (art): an item whose client extensions give a custom
 * renderer is drawn by it; any other draws nothing.
 */
public class ItemRenderer {
    /** The model of a stack: built in (drawn by code) when its item has a custom renderer. */
    public record ItemModel(ItemStack stack, boolean builtIn) implements BakedModel {
    }

    /** getModel */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return new ItemModel(stack, IClientItemExtensions.of(stack).getCustomRenderer() != null);
    }

    /** render */
    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_()) return;
        BlockEntityWithoutLevelRenderer custom = IClientItemExtensions.of(stack).getCustomRenderer();
        if (custom == null) return;
        pose.m_85836_();
        pose.m_252880_(-0.5f, -0.5f, -0.5f);
        custom.m_108829_(stack, context, pose, buffers, light, overlay);
        pose.m_85849_();
    }
}
