// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

public class DustParticleOptions {
}
