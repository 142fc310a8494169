// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

import net.minecraft.core.registries.BuiltInRegistries;

/** A registered particle kind. */
public class ParticleType<T extends ParticleOptions> {
    @Override
    public String toString() {
        Object id = BuiltInRegistries.PARTICLE_TYPE.m_7981_(this);
        return id == null ? super.toString() : id.toString();
    }
}
