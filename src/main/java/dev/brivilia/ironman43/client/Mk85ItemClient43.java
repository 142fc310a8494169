package dev.brivilia.ironman43.client;

import dev.brivilia.item.SolarSuitItemClient;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Client hooks of the Mk85 housing: the chest slot gets the solar suit's empty model, so the vanilla
 * armour layer draws nothing over the suit that Mk85Layer43 renders.
 */
public final class Mk85ItemClient43 implements IClientItemExtensions {
    private static final Mk85ItemClient43 INSTANCE = new Mk85ItemClient43();

    private Mk85ItemClient43() {
    }

    public static IClientItemExtensions extensions() {
        return INSTANCE;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return SolarSuitItemClient.extensions().getHumanoidArmorModel(entity, stack, slot, original);
    }
}
