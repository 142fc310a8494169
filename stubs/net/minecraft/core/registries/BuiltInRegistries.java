// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries, written for this mod from its callers; not the real class.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * The game's built-in registries: real id→object maps. Vanilla entries are registered by the class
 * that declares them (Items, Blocks, EntityType, MobEffects, ...), mod entries by the registry events.
 */
public class BuiltInRegistries {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    public static final Registry<Block> BLOCK = add(Registries.f_256747_);
    public static final Registry<Item> ITEM = add(Registries.f_256913_);
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(Registries.f_256939_);
    public static final Registry<SoundEvent> SOUND_EVENT = add(Registries.f_256840_);
    public static final Registry<MobEffect> MOB_EFFECT = add(Registries.MOB_EFFECT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(Registries.PARTICLE_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = add(Registries.ATTRIBUTE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(Registries.f_279569_);
    public static final Registry<Fluid> FLUID = add(Registries.FLUID);

    /** ENTITY_TYPE, as the mod names it. */
    public static final Registry<EntityType<?>> f_256780_ = ENTITY_TYPE;

    private static <T> Registry<T> add(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        ALL.put(key.m_135782_(), registry);
        return registry;
    }

    /** The built-in registry with the given key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) ALL.get(key.m_135782_());
    }
}
