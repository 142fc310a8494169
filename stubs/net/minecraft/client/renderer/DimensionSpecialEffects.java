// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    public static class OverworldEffects {
    }
}
