// Stand-in for Minecraft's net.minecraft.client.model.IllagerModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.AbstractIllager;

/** An illager: root with head and body parts. */
public class IllagerModel<T extends AbstractIllager> extends HierarchicalModel<T> implements HeadedModel {
    private final ModelPart root;
    private final ModelPart head;

    public IllagerModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public ModelPart m_5585_() {
        return head;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180f);
        head.f_104203_ = headPitch * ((float) Math.PI / 180f);
    }
}
