// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome, written for this mod from its callers; not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome: the stand-in world is all plains (temperate, rains). */
public class Biome {
    public static final Biome PLAINS = new Biome(0.8F, true);

    private final float temperature;
    private final boolean precipitation;

    public Biome(float temperature, boolean precipitation) {
        this.temperature = temperature;
        this.precipitation = precipitation;
    }

    public boolean m_264473_() {
        return precipitation;
    }

    /** What falls at the position: nothing, rain, or snow where it is cold. */
    public Precipitation m_264600_(BlockPos pos) {
        if (!precipitation) return Precipitation.NONE;
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation {
        NONE, RAIN, SNOW
    }
}
