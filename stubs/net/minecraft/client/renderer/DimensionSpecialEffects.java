// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoader;

/** A dimension's sky and weather drawing; mods replace it by dimension type (RegisterDimensionSpecialEffectsEvent). */
public abstract class DimensionSpecialEffects {
    private static final DimensionSpecialEffects OVERWORLD = new OverworldEffects();

    /** Stand-in only: the effects registered (RegisterDimensionSpecialEffectsEvent) for a dimension type, or the overworld's. */
    public static DimensionSpecialEffects forType(ResourceLocation dimensionType) {
        return ModLoader.dimensionEffects().getOrDefault(dimensionType, OVERWORLD);
    }

    /** Draws rain and snow; true when it drew them itself (the game then draws none). */
    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
                                     double camX, double camY, double camZ) {
        return false;
    }

    /** Ticks rain (splashes and sounds); true when it did so itself. */
    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return false;
    }

    public static class OverworldEffects extends DimensionSpecialEffects {
    }
}
