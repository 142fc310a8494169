// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/**
 * Draws the level for a frame: sky, terrain stages, the entities through their renderers, weather,
 * posting each RenderLevelStageEvent stage in order; rain through the dimension's effects, else the game's own. There is no terrain mesh (nothing is
 * rasterised by the stand-in); entities and the mod's own drawing go through the counting buffers.
 */
public class LevelRenderer {
    private static final ResourceLocation RAIN_LOCATION = new ResourceLocation("textures/environment/rain.png");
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

    /**
     * The game's rain, when the dimension's effects left it to the game: one quad per column within 10
     * blocks (5 without fancy graphics) where rain falls, from the heightmap's top (or 10 below the
     * camera) to 10 above the camera, turned towards the camera and fading with distance.
     */
    private void renderRain(ClientLevel level, float partialTick, double camX, double camY, double camZ) {
        float rain = level.m_46722_(partialTick);
        if (rain <= 0.0F) return;
        int radius = Minecraft.m_91405_() ? 10 : 5;
        int cx = Mth.m_14107_(camX), cy = Mth.m_14107_(camY), cz = Mth.m_14107_(camZ);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buf = tesselator.m_85915_();
        RenderSystem.setShader(GameRenderer::m_172829_);
        RenderSystem.setShaderTexture(0, RAIN_LOCATION);
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85813_);
        float scroll = -((ticks & 31) + partialTick) / 32.0F * 3.0F;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = cz - radius; z <= cz + radius; z++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                int y0 = Math.max(cy - radius, top), y1 = Math.max(cy + radius, top);
                if (y0 == y1) continue;
                pos.m_122178_(x, y0, z);
                if (level.m_204166_(pos).m_203334_().m_264600_(pos) != Biome.Precipitation.RAIN) continue;
                double dx = x + 0.5 - camX, dz = z + 0.5 - camZ;
                double len = Math.max(1.0E-3, Math.sqrt(dx * dx + dz * dz));
                double sx = dz / len * 0.5, sz = -dx / len * 0.5;
                float f = (float) (len / radius);
                float alpha = ((1.0F - f * f) * 0.5F + 0.5F) * rain;
                int light = m_109541_(level, pos.m_122178_(x, Math.max(top, cy), z));
                buf.m_5483_(x + 0.5 - camX - sx, y1 - camY, z + 0.5 - camZ - sz).m_7421_(0.0F, y0 * 0.25F + scroll).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                buf.m_5483_(x + 0.5 - camX + sx, y1 - camY, z + 0.5 - camZ + sz).m_7421_(1.0F, y0 * 0.25F + scroll).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                buf.m_5483_(x + 0.5 - camX + sx, y0 - camY, z + 0.5 - camZ + sz).m_7421_(1.0F, y1 * 0.25F + scroll).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
                buf.m_5483_(x + 0.5 - camX - sx, y0 - camY, z + 0.5 - camZ - sz).m_7421_(0.0F, y1 * 0.25F + scroll).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_85969_(light).m_5752_();
            }
        }
        tesselator.m_85914_();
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
        if (!byEffects) renderRain(level, partialTick, cam.f_82479_, cam.f_82480_, cam.f_82481_);
        long weather = BufferUploader.drawnVertices - weatherFrom;
        lastWeather = weather == 0 ? null : weather + " (" + (byEffects ? effects.getClass().getName() : "the game's rain") + ")";
        lightTexture.m_109891_();
        stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, projection, partialTick, camera);
        endBatch(buffers);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, projection, partialTick, camera);
        endBatch(buffers);
    }
}
