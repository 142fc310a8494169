// Stand-in for Minecraft's net.minecraft.client.particle.DustParticle, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;

/** Coloured dust: its colour comes from the options. */
public class DustParticle extends Particle {
    public DustParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                        DustParticleOptions options) {
        super(level, x, y, z, xd, yd, zd);
        f_107227_ = options.color().x();
        f_107228_ = options.color().y();
        f_107229_ = options.color().z();
    }

    @Override
    public ParticleRenderType renderType() {
        return ParticleRenderType.f_107430_;
    }
}
