// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor, written for this mod from its callers; not the real class.
package net.minecraft.world.level.material;

public class MapColor {

    /** The colour as 0xRRGGBB (0 for none). */
    public final int f_283871_;

    public MapColor(int col) {
        this.f_283871_ = col;
    }
}
