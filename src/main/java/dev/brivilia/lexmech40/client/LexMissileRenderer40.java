/*
 * Draws the missile entity as a baked box model that points along its velocity and spins around
 * its long axis, plus a flickering exhaust flame made of quads from LexMechFx40. The constructor
 * bakes the geometry that layer() defines, so layer() must be registered under LAYER before
 * renderers are built. Each frame, the render method computes yaw and pitch from the entity's
 * motion. It then pushes two separate poses that share that orientation: one for the spinning
 * model and one for the flame, which does not spin.
 */
package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.brivilia.lexmech40.LexMissile40;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class LexMissileRenderer40 extends EntityRenderer<LexMissile40> {
  /**
   * The constructor bakes this layer location, so a missing registration for it fails at renderer
   * creation.
   */
  public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("brivilia",
      "lexcorp_missile"), "main");
  public static final ResourceLocation TEX = new ResourceLocation("brivilia",
      "textures/entity/lexmech/lexcorp_missile.png");

  private final Model model;

  public LexMissileRenderer40(EntityRendererProvider.Context ctx) {
    super(ctx);
    model = new Model(ctx.m_174023_(LAYER));
    // A zero shadow radius means the missile casts no ground shadow.
    this.f_114477_ = 0F;
  }

  /**
   * One part, "body", made of ten boxes on a 64x32 texture. It has a shaft from z -6 to 6,
   * narrowing tip pieces out to z -9, a tail cap ending at z 7.4, four rear fins between z 2.5 and
   * 6, and two small fins near the front. Boxes that reuse the same texture offset share the same
   * texels.
   */
  public static LayerDefinition layer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();
    root.m_171599_("body", CubeListBuilder.m_171558_()
        .m_171514_(0, 0).m_171481_(-1F, -1F, -6F, 2F, 2F, 12F)
        .m_171514_(0, 14).m_171481_(-0.75F, -0.75F, -8F, 1.5F, 1.5F, 2F)
        .m_171514_(8, 14).m_171481_(-0.4F, -0.4F, -9F, 0.8F, 0.8F, 1F)
        .m_171514_(0, 18).m_171481_(-0.8F, -0.8F, 6F, 1.6F, 1.6F, 1.4F)
        .m_171514_(28, 0).m_171481_(-0.15F, -2.6F, 2.5F, 0.3F, 1.6F, 3.5F)
        .m_171514_(28, 0).m_171481_(-0.15F, 1F, 2.5F, 0.3F, 1.6F, 3.5F)
        .m_171514_(28, 6).m_171481_(-2.6F, -0.15F, 2.5F, 1.6F, 0.3F, 3.5F)
        .m_171514_(28, 6).m_171481_(1F, -0.15F, 2.5F, 1.6F, 0.3F, 3.5F)
        .m_171514_(28, 12).m_171481_(-0.12F, -1.7F, -4.5F, 0.24F, 0.7F, 2F)
        .m_171514_(28, 12).m_171481_(-0.12F, 1F, -4.5F, 0.24F, 0.7F, 2F),
        PartPose.f_171404_);
    return LayerDefinition.m_171565_(mesh, 64, 32);
  }

  @Override
  public ResourceLocation m_5478_(LexMissile40 entity) {
    return TEX;
  }

  @Override
  public void m_7392_(LexMissile40 entity, float yaw, float partial, PoseStack pose, MultiBufferSource buf,
      int light) {
    Vec3 v = entity.m_20184_();
    // Near-zero motion falls back to straight up, so atan2 never gets (0, 0). With v = (0, 1, 0),
    // ry = 0 and rx = 90, and the tip points up.
    if (v.m_82556_() < 1.0E-6) {
      v = new Vec3(0D, 1D, 0D);
    }
    // ry is the heading in the horizontal plane and rx is the climb angle, both in degrees. For
    // example, v = (1, 0, 0) gives ry = 90 and rx = 0.
    float ry = (float) (Mth.m_14136_(v.f_82479_, v.f_82481_) * (180F / (float) Math.PI));
    float rx = (float) (Mth.m_14136_(v.f_82480_, v.m_165924_()) * (180F / (float) Math.PI));

    pose.m_85836_();
    pose.m_85837_(0D, 0.25D, 0D);
    // The tip sits at model -Z, so the extra 180 degrees turns it to face the direction of travel.
    // For motion along +Z, ry = 0 and the half turn maps -Z onto +Z.
    pose.m_252781_(Axis.f_252436_.m_252977_(ry + 180F));
    pose.m_252781_(Axis.f_252529_.m_252977_(rx));
    // Rolls 24 degrees per tick, so one full turn takes 15 ticks. Adding the partial tick keeps
    // the spin smooth between ticks.
    pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partial) * 24F));
    // Negating both X and Y equals a half turn about Z, so the mesh is not mirrored.
    pose.m_85841_(-1F, -1F, 1F);
    // The packed light 0xF000F0 is full brightness and ignores the light argument, so the body
    // looks the same in dark areas.
    model.m_7695_(pose, buf.m_6299_(RenderType.m_110458_(TEX)), 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F,
        1F);
    pose.m_85849_();

    // Repeats the offset, yaw and pitch, but not the roll or flip, so the flame stays aligned with
    // the flight axis without spinning.
    pose.m_85836_();
    pose.m_85837_(0D, 0.25D, 0D);
    pose.m_252781_(Axis.f_252436_.m_252977_(ry + 180F));
    pose.m_252781_(Axis.f_252529_.m_252977_(rx));
    VertexConsumer fx = buf.m_6299_(LexMechFx40.fxType());
    Matrix4f m4 = pose.m_85850_().m_252922_();
    Matrix3f m3 = pose.m_85850_().m_252943_();
    // The flicker varies between 0.5 and 1.1, so the flame length ranges from about 0.68 to 1.49.
    float flicker = 0.8F + 0.2F * Mth.m_14031_((entity.f_19797_ + partial) * 3.1F) + 0.1F * Mth.m_14031_((entity.f_19797_ + partial) * 7.7F);
    float flame = 1.35F * flicker;
    float r = 0.32F;
    // Model units are sixteenths of a block, so the tail cap ends near z 0.46 and the flame starts
    // right at it.
    float z = 0.45F;
    // Two crossed quads, one in the XZ plane and one in the YZ plane, each 0.64 wide, reaching
    // from z back to z plus the flame length.
    for (int axis = 0; axis < 2; axis++) {
      float x = axis == 0 ? r : 0F;
      float y2 = axis == 0 ? 0F : r;
      LexMechFx40.quad(fx, m4, m3, -x, -y2, z, x, y2, z, x, y2, z + flame, -x, -y2, z + flame, 2, 1F, 0.72F,
          0.35F, 0F);
    }
    // The core is one square facing along Z and one lying flat in XZ, both centred at z, with a
    // half size of 0.375 to 0.825.
    float core = 0.75F * flicker;
    LexMechFx40.quad(fx, m4, m3, -core, -core, z, core, -core, z, core, core, z, -core, core, z, 0, 1F, 0.6F,
        0.25F, 0F);
    LexMechFx40.quad(fx, m4, m3, -core, 0F, z - core, core, 0F, z - core, core, 0F, z + core, -core, 0F,
        z + core, 0, 1F, 0.6F, 0.25F, 0F);
    pose.m_85849_();
    // Called after both poses are popped, so the base renderer's own pass, such as a name tag,
    // uses the caller's untouched pose.
    super.m_7392_(entity, yaw, partial, pose, buf, light);
  }

  /**
   * Wraps the baked root part. Its animation hook is empty, so all movement comes from the
   * PoseStack in the outer renderer.
   */
  static final class Model extends EntityModel<LexMissile40> {
    private final ModelPart root;

    Model(ModelPart root) {
      super(RenderType::m_110458_);
      this.root = root;
    }

    @Override
    public void m_6973_(LexMissile40 entity, float limbSwing, float limbSwingAmount, float ageInTicks,
        float netHeadYaw, float headPitch) {
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer vertex, int light, int overlay, float r, float g,
        float b, float a) {
      root.m_104306_(pose, vertex, light, overlay, r, g, b, a);
    }
  }
}
