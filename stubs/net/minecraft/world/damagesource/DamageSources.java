// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Ready-made damage sources of a level, with types from its damage-type registry. */
public class DamageSources {
    private final Registry<DamageType> types;

    public DamageSources(RegistryAccess access) {
        this.types = access.m_175515_(Registries.f_268580_);
    }

    /** A source of the given type with no entity. */
    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(types.m_246971_(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(types.m_246971_(key), direct, causing);
    }

    public DamageSource m_268989_() { return source(DamageTypes.FALL); }
    public DamageSource m_269264_() { return source(DamageTypes.GENERIC); }
    public DamageSource m_287172_() { return source(DamageTypes.GENERIC_KILL); }
    public DamageSource m_269425_() { return source(DamageTypes.MAGIC); }
    public DamageSource m_269109_() { return source(DamageTypes.FREEZE); }
    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268464_, player, player); }
    public DamageSource m_269333_(LivingEntity mob) { return source(DamageTypes.f_268566_, mob, mob); }

    /** An explosion; a player behind it makes it a player explosion. */
    public DamageSource m_269036_(Entity direct, Entity causing) {
        return source(causing instanceof Player ? DamageTypes.PLAYER_EXPLOSION : DamageTypes.EXPLOSION, direct, causing);
    }
}
