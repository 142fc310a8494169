// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;
import org.joml.Quaternionf;

/**
 * The entity renderers: the providers registered by entity type and the layer definitions (Forge's
 * EntityRenderersEvent, kept by the loader) are built into renderers by {@link #buildRenderers()}
 * (once, before the first use), with a plain renderer for each vanilla kind ({@link VanillaRenderers}) and
 * the two player renderers "default" and "slim"; then
 * EntityRenderersEvent.AddLayers is posted. Draws an entity through its renderer.
 */
public class EntityRenderDispatcher {
    private final EntityModelSet models = new EntityModelSet();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new LinkedHashMap<>();
    private boolean built;

    /** Stand-in only: the baked-layer source (Minecraft.m_167973_ answers it). */
    public EntityModelSet modelSet() {
        return models;
    }

    /**
     * Stand-in only: builds every registered renderer and the player renderers with the registered
     * layers (as the game's resource reload does), then posts EntityRenderersEvent.AddLayers. Runs
     * once; the first lookup runs it if nobody did.
     */
    public void buildRenderers() {
        if (built) return;
        built = true;
        models.definitions().putAll(ModLoader.layerDefinitions());
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(models);
        renderers.clear();
        ModLoader.entityRenderers().forEach((type, provider) -> {
            try {
                renderers.put(type, provider.create(context));
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("building the renderer of " + type, e);
            }
        });
        VanillaRenderers.addMissing(renderers, context);
        playerRenderers.clear();
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
        ModLoader.addLayers(renderers, playerRenderers, models);
    }

    /** getRenderer: the player renderer for the player's model, else the type's (null when none). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        buildRenderers();
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> r = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (r != null ? r : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** render: the entity at (x, y, z) relative to the pose, through its renderer. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.m_7860_(entity, partialTick);
        pose.m_85836_();
        pose.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    /** setRenderShadow (no shadows are drawn here) */
    public void m_114468_(boolean renderShadow) {
    }

    /** overrideCameraOrientation (nothing here faces the camera) */
    public void m_252923_(Quaternionf orientation) {
    }
}
