// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

/** How a particle is drawn; the particle engine queues particles by it. */
public interface ParticleRenderType {
    /** PARTICLE_SHEET_OPAQUE (dust) */
    ParticleRenderType f_107430_ = new Named("PARTICLE_SHEET_OPAQUE");
    /** PARTICLE_SHEET_TRANSLUCENT (clouds) */
    ParticleRenderType f_107431_ = new Named("PARTICLE_SHEET_TRANSLUCENT");

    record Named(String name) implements ParticleRenderType {
        @Override
        public String toString() {
            return name;
        }
    }
}
