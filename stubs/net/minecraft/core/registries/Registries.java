// Stand-in for Minecraft's net.minecraft.core.registries.Registries, written for this mod from its callers; not the real class.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Registry keys. SRG-named fields are the ones the mod names; the rest serve the stand-in. */
public class Registries {
    /** block */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** item */
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    /** entity_type */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    /** sound_event */
    public static final ResourceKey<Registry<SoundEvent>> f_256840_ = key("sound_event");
    /** damage_type */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type");
    /** creative_mode_tab */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = key("particle_type");
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
