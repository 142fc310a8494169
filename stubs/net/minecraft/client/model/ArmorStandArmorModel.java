// Stand-in for Minecraft's net.minecraft.client.model.ArmorStandArmorModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.decoration.ArmorStand;

/** The armour stand posed as a humanoid. */
public class ArmorStandArmorModel extends HumanoidModel<ArmorStand> {
    public ArmorStandArmorModel(ModelPart root) {
        super(root);
    }
}
