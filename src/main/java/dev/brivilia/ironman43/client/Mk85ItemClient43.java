package dev.brivilia.ironman43.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Client hooks of the Mk85 housing: the chest slot swaps in an empty model, so the vanilla armour
 * layer draws nothing over the suit that Mk85Layer43 renders.
 */
public final class Mk85ItemClient43 implements IClientItemExtensions {
    private static final Mk85ItemClient43 INSTANCE = new Mk85ItemClient43();
    /** Built on the first render request, then shared by every wearer. */
    private static HumanoidModel<LivingEntity> empty;
    public static long emptyArmorModelUses;

    private Mk85ItemClient43() {
    }

    public static IClientItemExtensions extensions() {
        return INSTANCE;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        if (empty == null) {
            empty = new HumanoidModel<>(emptyRoot());
        }
        emptyArmorModelUses++;
        return empty;
    }

    private static ModelPart emptyRoot() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // HumanoidModel looks each of the seven parts up by name.
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.m_171599_(name, CubeListBuilder.m_171558_().m_171481_(0, 0, 0, 0, 0, 0), PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh, 64, 32).m_171564_();
    }
}
