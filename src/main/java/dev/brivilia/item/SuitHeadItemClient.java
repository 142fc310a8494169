/*
 * Picks how a suit helmet is drawn on the client. Non-player wearers get SuitHead40's armour
 * model, while players are passed on to the solar suit extension and so get its empty model.
 * SuitHeadItem registers the single instance.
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

/** Client-side helmet rendering: non-player wearers use the shared head model. */
final class SuitHeadItemClient implements IClientItemExtensions {

    private static final SuitHeadItemClient INSTANCE = new SuitHeadItemClient();

    private SuitHeadItemClient() {
    }

    static IClientItemExtensions extensions() {
        return INSTANCE;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        // Players get the empty solar suit model instead of the head model.
        if (entity instanceof Player) {
            return SolarSuitItemClient.extensions().getHumanoidArmorModel(entity, stack, slot, original);
        }
        // Reached only when the wearer isn't a Player; slot and original are not used on this
        // path.
        return SuitHead40.armorModel(entity, stack);
    }

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // The Shazam helmet's client extension takes its item renderer from the same source.
        return SuitHead40.itemRenderer();
    }
}
