// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/**
 * Draws the level for a frame: sky, terrain stages, the entities through their renderers, weather,
 * posting each RenderLevelStageEvent stage in order; rain only through the dimension's effects. There is no terrain mesh (nothing is
 * rasterised by the stand-in); entities and the mod's own drawing go through the counting buffers.
 */
public class LevelRenderer {
    private int ticks;
    /** Stand-in only: the last frame's weather pass, for `render` (vertices, and who drew them), or null when it drew none. */
    public String lastWeather;

    /** tick: one client tick (weather ticks through the dimension's effects). */
    public void m_109823_() {
        ticks++;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level != null) {
            DimensionSpecialEffects.forType(BuiltinDimensionTypes.f_223542_).tickRain(level, ticks, mc.f_91063_.m_109153_());
        }
    }

    /** Forge's getter: client ticks counted by the level renderer. */
    public int getTicks() {
        return ticks;
    }

    /** needsUpdate: the terrain is to be rebuilt (no terrain mesh here, so nothing to do). */
    public void m_109826_() {
    }

    /** The translucent target (only with fabulous graphics; none here). */
    public RenderTarget m_109828_() {
        return null;
    }

    /** getLightColor: packed block and sky light at a position. */
    public static int m_109541_(Level level, BlockPos pos) {
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        return LightTexture.m_109885_(block, sky);
    }

    /** Draws the open batches; a batch that fails to draw is reported and the frame goes on. */
    static void endBatch(MultiBufferSource.BufferSource buffers) {
        try {
            buffers.m_109911_();
        } catch (RuntimeException e) {
            GameLog.error("drawing a render batch", e);
        }
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, Matrix4f projection, float partialTick, Camera camera) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, partialTick, camera));
    }

    /** renderLevel */
    public void m_109599_(PoseStack pose, float partialTick, long nanoTime, boolean renderBlockOutline, Camera camera,
                          GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        float renderDistance = 12 * 16.0f;
        FogRenderer.setupColor(camera, partialTick);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_SKY, renderDistance, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, projection, partialTick, camera);
        FogRenderer.setupFog(camera, FogRenderer.FogMode.FOG_TERRAIN, renderDistance, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, pose, projection, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS, pose, projection, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS, pose, projection, partialTick, camera);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        Vec3 cam = camera.m_90583_();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        boolean firstPerson = mc.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        for (Entity entity : level.m_104735_()) {
            if (entity == camera.m_90592_() && firstPerson && !camera.m_90594_()) continue;
            if (entity.m_213877_()) continue;
            try {
                double x = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
                double y = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
                double z = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;
                float yaw = entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick;
                int light = m_109541_(level, entity.m_20183_());
                dispatcher.m_114384_(entity, x - cam.f_82479_, y - cam.f_82480_, z - cam.f_82481_, yaw, partialTick, pose, buffers, light);
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("rendering entity " + entity.getClass().getName() + " #" + entity.m_19879_(), e);
            }
        }
        endBatch(buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, projection, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, pose, projection, partialTick, camera);
        endBatch(buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, projection, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_TRIPWIRE_BLOCKS, pose, projection, partialTick, camera);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, projection, partialTick, camera);
        lightTexture.m_109896_();
        long weatherFrom = BufferUploader.drawnVertices;
        DimensionSpecialEffects effects = DimensionSpecialEffects.forType(BuiltinDimensionTypes.f_223542_);
        boolean byEffects = effects.renderSnowAndRain(level, ticks, partialTick, lightTexture, cam.f_82479_, cam.f_82480_, cam.f_82481_);
        long weather = BufferUploader.drawnVertices - weatherFrom;
        // Where the effects leave the rain to the game, it is not drawn: the game's weather renderer is not rebuilt.
        lastWeather = byEffects ? (weather == 0 ? null : weather + " vertices by " + effects.getClass().getName())
                : level.m_46722_(partialTick) > 0.0F ? "left to the game's rain (not drawn by the stand-in)" : null;
        lightTexture.m_109891_();
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, projection, partialTick, camera);
        endBatch(buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, partialTick, camera);
        endBatch(buffers);
    }
}
