/*
 * Chooses the armour model and item renderer for Shazam suit pieces on the client. A helmet worn
 * by a non-player gets SuitHead40's armour model. Every other piece, and a helmet on a player,
 * goes to the solar suit extension, which returns its shared empty model.
 * ShazamSuitItem.initializeClient hands out the single instance.
 */
package dev.brivilia.item;

import dev.brivilia.client.SuitHead40;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** Client-side Shazam armour rendering. Non-player heads use SuitHead40; everything else delegates to the solar suit. */
final class ShazamSuitItemClient implements IClientItemExtensions {

    private static final ShazamSuitItemClient INSTANCE = new ShazamSuitItemClient();

    private ShazamSuitItemClient() {
    }

    static IClientItemExtensions extensions() {
        return INSTANCE;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        // pieceOf gives HEAD only for a Shazam helmet stack, so chest, legs, boots and any player
        // wearer fall through to the solar suit model.
        if (ShazamSuitItem.pieceOf(stack) == ShazamSuitItem.HEAD && !(entity instanceof Player)) {
            return SuitHead40.armorModel(entity, stack);
        }
        return SolarSuitItemClient.extensions().getHumanoidArmorModel(entity, stack, slot, original);
    }

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return SuitHead40.itemRenderer();
    }
}
