// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;

/** Draws one kind of entity. */
public abstract class EntityRenderer<T extends Entity> {
    /** shadow radius */
    public float f_114477_;
    /** shadow strength */
    public float f_114478_ = 1.0f;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** getRenderOffset */
    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /**
     * render: the base draws only the name tag, after asking RenderNameTagEvent (no tag is drawn:
     * text is not rendered in the level here).
     */
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity);
        MinecraftForge.EVENT_BUS.post(event);
    }
}
