// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags, written for this mod from its callers; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Only these eight damage type tags exist here, while Minecraft's class defines many more, such as
 * is_fall.
 */
public final class DamageTypeTags {
    /** is_fire */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    /** is_explosion */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** is_projectile */
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    /** bypasses_armor */
    public static final TagKey<DamageType> f_268490_ = create("bypasses_armor");
    /** bypasses_invulnerability */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    /** bypasses_effects */
    public static final TagKey<DamageType> f_268437_ = create("bypasses_effects");
    /** bypasses_resistance */
    public static final TagKey<DamageType> f_268630_ = create("bypasses_resistance");
    /** bypasses_enchantments */
    public static final TagKey<DamageType> f_268413_ = create("bypasses_enchantments");

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", name));
    }
}
