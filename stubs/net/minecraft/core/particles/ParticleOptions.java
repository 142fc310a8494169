// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

/** A particle kind with its settings. */
public interface ParticleOptions {
    ParticleType<?> m_6012_();

    /** The particle as text: its id, then its settings. */
    String m_5942_();
}
