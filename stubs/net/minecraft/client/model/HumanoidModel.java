// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel, written for this mod from its callers; not the real class.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Head, hat, body, two arms, two legs; posed from look, walk, swing, crouch and riding. */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements HeadedModel {
    /**
     * Minecraft's ArmPose also has bow, crossbow, spyglass and horn poses; this stub has only
     * these five, and poseArm leaves the arm unchanged for EMPTY and BRUSH.
     */
    public enum ArmPose { EMPTY, ITEM, BLOCK, THROW_SPEAR, BRUSH }

    private static final float DEG = (float) (Math.PI / 180.0);

    public final ModelPart f_102808_;
    public final ModelPart f_102809_;
    public final ModelPart f_102810_;
    public final ModelPart f_102811_;
    public final ModelPart f_102812_;
    public final ModelPart f_102813_;
    public final ModelPart f_102814_;
    /** left arm pose */
    public ArmPose f_102815_ = ArmPose.EMPTY;
    /** right arm pose */
    public ArmPose f_102816_ = ArmPose.EMPTY;
    /** crouching */
    public boolean f_102817_;
    /** swim amount 0..1 */
    public float f_102818_;

    public HumanoidModel(ModelPart root) {
        this(root, RenderType::m_110458_);
    }

    public HumanoidModel(ModelPart root, Function<ResourceLocation, RenderType> renderType) {
        super(renderType);
        f_102808_ = root.m_171324_("head");
        f_102809_ = root.m_171324_("hat");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** createMesh: the seven parts at their standing pose. */
    public static MeshDefinition m_170681_(CubeDeformation grow, float yOffset) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("hat", CubeListBuilder.m_171558_().m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8, grow.extend(0.5f)),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(16, 16).m_171488_(-4, 0, -2, 8, 12, 4, grow),
                PartPose.m_171419_(0, yOffset, 0));
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-3, -2, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-5, 2 + yOffset, 0));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171488_(-1, -2, -2, 4, 12, 4, grow),
                PartPose.m_171419_(5, 2 + yOffset, 0));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(-1.9f, 12 + yOffset, 0));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171488_(-2, 0, -2, 4, 12, 4, grow),
                PartPose.m_171419_(1.9f, 12 + yOffset, 0));
        return mesh;
    }

    @Override
    public ModelPart m_5585_() {
        return f_102808_;
    }

    protected Iterable<ModelPart> headParts() {
        return List.of(f_102808_);
    }

    protected Iterable<ModelPart> bodyParts() {
        return List.of(f_102810_, f_102811_, f_102812_, f_102813_, f_102814_, f_102809_);
    }

    /**
     * Unlike Minecraft, which shrinks and shifts the head and body of a baby entity, this stub
     * draws every part at full size.
     */
    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        for (ModelPart p : headParts()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
        for (ModelPart p : bodyParts()) p.m_104306_(pose, out, light, overlay, r, g, b, a);
    }

    /** setupAnim: head look, arm and leg swing from walking, riding, crouch, attack swing. */
    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Unlike Minecraft's setupAnim, this stub never reads the swim amount f_102818_ and has no
        // elytra, bow, crossbow or spyglass posing.
        f_102808_.f_104204_ = netHeadYaw * DEG;
        f_102808_.f_104203_ = headPitch * DEG;
        f_102808_.f_104205_ = 0;
        f_102810_.f_104204_ = 0;
        f_102810_.f_104203_ = 0;
        f_102811_.m_104227_(-5, 2, 0);
        f_102812_.m_104227_(5, 2, 0);
        float swing = limbSwing * 0.6662f;
        f_102811_.m_171327_((float) Math.cos(swing + Math.PI) * limbSwingAmount, 0, 0);
        f_102812_.m_171327_((float) Math.cos(swing) * limbSwingAmount, 0, 0);
        f_102813_.m_171327_((float) Math.cos(swing) * 1.4f * limbSwingAmount, 0, 0);
        f_102814_.m_171327_((float) Math.cos(swing + Math.PI) * 1.4f * limbSwingAmount, 0, 0);
        if (f_102609_) {
            f_102811_.f_104203_ -= (float) Math.PI / 5;
            f_102812_.f_104203_ -= (float) Math.PI / 5;
            f_102813_.m_171327_(-1.4137f, (float) Math.PI / 10, 0.0785f);
            f_102814_.m_171327_(-1.4137f, -(float) Math.PI / 10, -0.0785f);
        }
        poseArm(f_102811_, f_102816_);
        poseArm(f_102812_, f_102815_);
        // This stub always swings the right arm and only turns the body, while Minecraft picks the
        // swinging arm from the entity and moves more parts.
        if (f_102608_ > 0) {
            float t = (float) Math.sin(Math.sqrt(f_102608_) * Math.PI * 2) * 0.2f;
            f_102810_.f_104204_ = t;
            f_102811_.f_104203_ -= (float) Math.sin(f_102608_ * Math.PI) * 1.2f;
        }
        if (f_102817_) {
            f_102810_.f_104203_ = 0.5f;
            f_102811_.f_104203_ += 0.4f;
            f_102812_.f_104203_ += 0.4f;
            f_102813_.f_104202_ = 4.0f;
            f_102814_.f_104202_ = 4.0f;
            f_102813_.f_104201_ = 12.2f;
            f_102814_.f_104201_ = 12.2f;
            f_102808_.f_104201_ = 4.2f;
            f_102810_.f_104201_ = 3.2f;
            f_102811_.f_104201_ = 5.2f;
            f_102812_.f_104201_ = 5.2f;
        } else {
            f_102810_.f_104201_ = 0;
            f_102813_.f_104202_ = 0.1f;
            f_102814_.f_104202_ = 0.1f;
            f_102813_.f_104201_ = 12;
            f_102814_.f_104201_ = 12;
            f_102808_.f_104201_ = 0;
        }
        f_102811_.f_104205_ += (float) Math.cos(ageInTicks * 0.09f) * 0.05f + 0.05f;
        f_102812_.f_104205_ -= (float) Math.cos(ageInTicks * 0.09f) * 0.05f + 0.05f;
        f_102809_.m_104315_(f_102808_);
    }

    private static void poseArm(ModelPart arm, ArmPose pose) {
        switch (pose) {
            case ITEM -> arm.f_104203_ = arm.f_104203_ * 0.5f - (float) Math.PI / 10;
            case BLOCK -> arm.f_104203_ = arm.f_104203_ * 0.5f - 0.9425f;
            case THROW_SPEAR -> arm.f_104203_ = arm.f_104203_ * 0.5f - (float) Math.PI;
            default -> { }
        }
    }

    /** copyPropertiesTo: arm poses, crouch and every part's pose. */
    public void m_102872_(HumanoidModel<T> other) {
        super.m_102624_(other);
        other.f_102815_ = f_102815_;
        other.f_102816_ = f_102816_;
        other.f_102817_ = f_102817_;
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }

    /** setAllVisible */
    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }
}
