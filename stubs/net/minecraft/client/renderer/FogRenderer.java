// Stand-in for Minecraft's net.minecraft.client.renderer.FogRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.Camera;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

/** Fog colour and distances for the frame, through ViewportEvent.ComputeFogColor and RenderFog. */
public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }

    /** Stand-in only: sets the fog colour (clear sky blue, changed by ComputeFogColor). */
    public static void setupColor(Camera camera, float partialTick) {
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, partialTick, 0.62f, 0.76f, 1.0f);
        MinecraftForge.EVENT_BUS.post(event);
        RenderSystem.setShaderFogColor(event.getRed(), event.getGreen(), event.getBlue(), 1.0f);
        RenderSystem.clearColor(event.getRed(), event.getGreen(), event.getBlue(), 0.0f);
    }

    /** Stand-in only: sets fog start and end for the mode (RenderFog, when cancelled, sets them). */
    public static void setupFog(Camera camera, FogMode mode, float renderDistance, float partialTick) {
        float start = mode == FogMode.FOG_SKY ? 0.0f : renderDistance - Math.min(renderDistance * 0.1f, 32.0f);
        ViewportEvent.RenderFog event = new ViewportEvent.RenderFog(mode, camera, partialTick, start, renderDistance);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            start = event.getNearPlaneDistance();
            renderDistance = event.getFarPlaneDistance();
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(renderDistance);
        RenderSystem.setShaderFogShape(mode == FogMode.FOG_SKY ? FogShape.SPHERE : FogShape.CYLINDER);
    }
}
