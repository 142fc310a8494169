// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

import java.util.Locale;
import org.joml.Vector3f;

/** A coloured dust particle: colour (0..1 each) and scale. */
public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = Math.max(0.01F, Math.min(4.0F, scale));
    }

    /** The colour, for the client's dust particle. */
    public Vector3f color() {
        return color;
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return ParticleTypes.DUST;
    }

    @Override
    public String m_5942_() {
        return String.format(Locale.ROOT, "%s %.2f %.2f %.2f %.2f", m_6012_(), color.x(), color.y(), color.z(), scale);
    }
}
