// Stand-in for Minecraft's net.minecraft.client.particle.PlayerCloudParticle, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

/** A cloud puff (the cloud particle). */
public class PlayerCloudParticle extends Particle {
    public PlayerCloudParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z, xd, yd, zd);
    }

    @Override
    public ParticleRenderType renderType() {
        return ParticleRenderType.f_107431_;
    }
}
