// Stand-in for Minecraft's net.minecraft.client.particle.Particle, written for this mod from its callers; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;

/** One client particle: it drifts with its motion (slowed 2% a tick) until its lifetime is up. */
public abstract class Particle {
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    /** age */
    protected int f_107224_;
    protected int lifetime;
    /** rCol, gCol, bCol, alpha */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        this.lifetime = (int) (4.0F / (level.m_213780_().m_188501_() * 0.9F + 0.1F));
    }

    public abstract ParticleRenderType renderType();

    public void tick() {
        if (f_107224_++ >= lifetime) {
            m_107274_();
            return;
        }
        x += xd;
        y += yd;
        z += zd;
        xd *= 0.98D;
        yd *= 0.98D;
        zd *= 0.98D;
    }

    /** remove */
    public void m_107274_() {
        removed = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !removed;
    }

    /** getBoundingBox: a 0.2 block box around the particle. */
    public AABB m_107277_() {
        return new AABB(x - 0.1D, y - 0.1D, z - 0.1D, x + 0.1D, y + 0.1D, z + 0.1D);
    }
}
