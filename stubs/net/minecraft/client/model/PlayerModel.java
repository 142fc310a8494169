// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

import com.google.common.collect.Iterables;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;

/** The player: humanoid parts plus the skin's outer layer (sleeves, pants, jacket), wide or slim arms. */
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    /** left sleeve */
    public final ModelPart f_103374_;
    /** right sleeve */
    public final ModelPart f_103375_;
    /** left pants */
    public final ModelPart f_103376_;
    /** right pants */
    public final ModelPart f_103377_;
    /** jacket */
    public final ModelPart f_103378_;

    /**
     * The slim flag is ignored here, and no cape or ear parts are looked up, unlike Minecraft's
     * PlayerModel, which keeps the flag and takes "cloak" and "ear" children; m_170825_ likewise
     * builds neither part.
     */
    public PlayerModel(ModelPart root, boolean slim) {
        super(root, RenderType::m_110473_);
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    /** createMesh: the humanoid parts with the outer layer; slim arms are 3 pixels wide. */
    public static MeshDefinition m_170825_(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.m_170681_(grow, 0.0f);
        PartDefinition root = mesh.m_171576_();
        CubeDeformation outer = grow.extend(0.25f);
        float arm = slim ? 3 : 4;
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(32, 48).m_171488_(-1, -2, -2, arm, 12, 4, grow),
                PartPose.m_171419_(5, slim ? 2.5f : 2, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(slim ? -2 : -3, -2, -2, arm, 12, 4, grow),
                PartPose.m_171419_(-5, slim ? 2.5f : 2, 0));
        root.m_171599_("left_sleeve", CubeListBuilder.m_171558_().m_171514_(48, 48).m_171488_(-1, -2, -2, arm, 12, 4, outer),
                PartPose.m_171419_(5, slim ? 2.5f : 2, 0));
        root.m_171599_("right_sleeve", CubeListBuilder.m_171558_().m_171514_(40, 32).m_171488_(slim ? -2 : -3, -2, -2, arm, 12, 4, outer),
                PartPose.m_171419_(-5, slim ? 2.5f : 2, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(16, 48).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(1.9f, 12, 0));
        root.m_171599_("left_pants", CubeListBuilder.m_171558_().m_171514_(0, 48).m_171488_(-2, 0, -2, 4, 12, 4, outer),
                PartPose.m_171419_(1.9f, 12, 0));
        root.m_171599_("right_pants", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171488_(-2, 0, -2, 4, 12, 4, outer),
                PartPose.m_171419_(-1.9f, 12, 0));
        root.m_171599_("jacket", CubeListBuilder.m_171558_().m_171514_(16, 32).m_171488_(-4, 0, -2, 8, 12, 4, outer),
                PartPose.f_171404_);
        return mesh;
    }

    @Override
    protected Iterable<ModelPart> bodyParts() {
        return Iterables.concat(super.bodyParts(), List.of(f_103376_, f_103377_, f_103374_, f_103375_, f_103378_));
    }

    /** setupAnim; the outer layer follows its base part; an active player animation poses the parts last. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (entity instanceof IAnimatedPlayer animated && animated.playerAnimator_getAnimation().isActive()) {
            animated.playerAnimator_getAnimation().updateModel(this);
        }
        f_103376_.m_104315_(f_102814_);
        f_103377_.m_104315_(f_102813_);
        f_103374_.m_104315_(f_102812_);
        f_103375_.m_104315_(f_102811_);
        f_103378_.m_104315_(f_102810_);
    }

    @Override
    public void m_8009_(boolean visible) {
        super.m_8009_(visible);
        f_103374_.f_104207_ = visible;
        f_103375_.f_104207_ = visible;
        f_103376_.f_104207_ = visible;
        f_103377_.f_104207_ = visible;
        f_103378_.f_104207_ = visible;
    }
}
