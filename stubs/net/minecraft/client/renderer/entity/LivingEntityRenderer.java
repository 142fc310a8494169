// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Draws a living entity: RenderLivingEvent.Pre (cancel skips it), the model posed from the entity
 * (rotations, scale, walk, head), drawn in its texture's render type, then each layer, then
 * RenderLivingEvent.Post.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /** layers */
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();
    /** model */
    protected M f_115290_;

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    /** Overlay coordinates: red while hurt or dying, white flash by the given amount. */
    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlay),
                OverlayTexture.m_118096_(entity.f_20916_ > 0 || entity.f_20919_ > 0));
    }

    private static float lerpDegrees(float partial, float from, float to) {
        float d = to - from;
        while (d < -180.0f) d += 360.0f;
        while (d >= 180.0f) d -= 360.0f;
        return from + partial * d;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre(entity, (LivingEntityRenderer) this, partialTick, pose, buffers, light))) {
            return;
        }
        pose.m_85836_();
        // Only the riding flag is set on the model here. The game's renderer also sets the attack
        // swing time and the baby flag, so swing and baby poses never show.
        f_115290_.f_102609_ = entity.m_20159_();
        float bodyYaw = lerpDegrees(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = lerpDegrees(partialTick, entity.f_20886_, entity.f_20885_);
        float netHeadYaw = headYaw - bodyYaw;
        float headPitch = entity.m_5686_(partialTick);
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, ageInTicks, bodyYaw, partialTick);
        pose.m_85841_(-1.0f, -1.0f, 1.0f);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0.0f, -1.501f, 0.0f);
        float limbSpeed = 0.0f, limbPosition = 0.0f;
        if (!entity.m_20159_() && entity.m_6084_()) {
            // Unlike the game, a baby's limb position is not tripled, so babies swing their limbs
            // at the adult rate.
            limbSpeed = Math.min(entity.f_267362_.m_267711_(partialTick), 1.0f);
            limbPosition = entity.f_267362_.m_267590_(partialTick);
        }
        f_115290_.m_6839_(entity, limbPosition, limbSpeed, partialTick);
        f_115290_.m_6973_(entity, limbPosition, limbSpeed, ageInTicks, netHeadYaw, headPitch);
        if (!entity.m_20145_()) {
            RenderType type = f_115290_.m_103119_(m_5478_(entity));
            // An invisible entity's body is skipped outright, and the white overlay is fixed at 0.
            // The game draws the body translucent when the viewer can still see it, and flashes it
            // by its white-overlay progress, as with a creeper's swell.
            f_115290_.m_7695_(pose, buffers.m_6299_(type), light, m_115338_(entity, 0.0f), 1.0f, 1.0f, 1.0f, 1.0f);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, limbPosition, limbSpeed, partialTick, ageInTicks, netHeadYaw, headPitch);
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post(entity, (LivingEntityRenderer) this, partialTick, pose, buffers, light));
    }

    /** getFlipDegrees: how far a dying entity tips over. */
    protected float m_6441_(T entity) {
        return 90.0f;
    }

    /** setupRotations: turns the body to its yaw; a dying entity tips over. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyYaw, float partialTick) {
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0f - bodyYaw));
        if (entity.f_20919_ > 0) {
            float t = (entity.f_20919_ + partialTick - 1.0f) / 20.0f * 1.6f;
            t = Math.min(1.0f, (float) Math.sqrt(Math.max(0.0f, t)));
            pose.m_252781_(Axis.f_252403_.m_252977_(t * m_6441_(entity)));
        }
    }

    /** scale: none by default. */
    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }
}
