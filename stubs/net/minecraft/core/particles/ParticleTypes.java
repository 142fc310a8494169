// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes, written for this mod from its callers; not the real class.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla particle kinds the mod names (each id read from how its call site uses it), registered in PARTICLE_TYPE. */
public class ParticleTypes {
    /**
     * These kinds carry no limiter flag here; in Minecraft each SimpleParticleType is built with a
     * flag saying whether it overrides the client's particle limit.
     */
    public static final SimpleParticleType f_123744_ = register("campfire_cosy_smoke", new SimpleParticleType());
    public static final SimpleParticleType f_123747_ = register("flash", new SimpleParticleType());
    public static final SimpleParticleType f_123755_ = register("large_smoke", new SimpleParticleType());
    public static final SimpleParticleType f_123756_ = register("lava", new SimpleParticleType());
    public static final SimpleParticleType f_123759_ = register("poof", new SimpleParticleType());
    public static final SimpleParticleType f_123761_ = register("rain", new SimpleParticleType());
    public static final SimpleParticleType f_123762_ = register("smoke", new SimpleParticleType());
    public static final SimpleParticleType f_123769_ = register("splash", new SimpleParticleType());
    public static final SimpleParticleType f_123777_ = register("white_ash", new SimpleParticleType());
    public static final SimpleParticleType f_123796_ = register("cloud", new SimpleParticleType());
    public static final SimpleParticleType f_123797_ = register("crit", new SimpleParticleType());
    public static final SimpleParticleType f_123810_ = register("flame", new SimpleParticleType());
    public static final SimpleParticleType f_123812_ = register("explosion", new SimpleParticleType());
    public static final SimpleParticleType f_123813_ = register("explosion_emitter", new SimpleParticleType());
    public static final SimpleParticleType f_123815_ = register("end_rod", new SimpleParticleType());
    public static final SimpleParticleType f_175821_ = register("snowflake", new SimpleParticleType());
    public static final SimpleParticleType f_175830_ = register("electric_spark", new SimpleParticleType());
    public static final SimpleParticleType f_175834_ = register("small_flame", new SimpleParticleType());
    public static final SimpleParticleType f_235902_ = register("sonic_boom", new SimpleParticleType());
    /** block: bits of a block state. */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>());
    /** dust: coloured dust (DustParticleOptions). */
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new ParticleType<>());

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.m_122965_(BuiltInRegistries.PARTICLE_TYPE, new ResourceLocation("minecraft", id), type);
    }
}
