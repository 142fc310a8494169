// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

/** A particle kind with no settings: its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType m_6012_() {
        return this;
    }

    @Override
    public String m_5942_() {
        return toString();
    }
}
