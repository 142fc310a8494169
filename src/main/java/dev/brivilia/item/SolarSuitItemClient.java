/*
 * Hides the vanilla armour geometry of a worn suit on the client by returning one lazily built
 * humanoid model whose parts are all zero-size cubes. The same model is returned for every entity,
 * stack and slot. ShazamSuitItemClient and SuitHeadItemClient delegate to it for their non-head
 * cases.
 */
package dev.brivilia.item;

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

/** Client-side suit rendering: body slots swap in an empty model so the vanilla armour layer is hidden. */
public final class SolarSuitItemClient implements IClientItemExtensions {

    private static final SolarSuitItemClient INSTANCE = new SolarSuitItemClient();
    /**
     * Built on first request and then reused by every caller.
     */
    private static HumanoidModel<LivingEntity> empty;
    public static long emptyArmorModelUses;

    private SolarSuitItemClient() {
    }

    public static IClientItemExtensions extensions() {
        return INSTANCE;
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        if (empty == null) {
            empty = new HumanoidModel<>(emptyRoot());
        }
        // Counts every request, including the one that built the model.
        emptyArmorModelUses++;
        return empty;
    }

    private static ModelPart emptyRoot() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Each standard humanoid part name gets a zero-size cube at the default pose, so
        // HumanoidModel finds every child it looks up yet draws nothing.
        for (String name : new String[]{"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            root.m_171599_(name, CubeListBuilder.m_171558_().m_171481_(0, 0, 0, 0, 0, 0), PartPose.f_171404_);
        }
        return LayerDefinition.m_171565_(mesh, 64, 32).m_171564_();
    }

}
