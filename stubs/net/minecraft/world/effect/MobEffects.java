// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects, written for this mod from its callers; not the real class.
package net.minecraft.world.effect;

import java.util.UUID;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The vanilla effects the mod names. Slowness works through its speed modifier; jump boost,
 * resistance, slow falling and levitation are read by LivingEntity's jump, damage and travel;
 * invisibility by LivingEntity's isInvisible.
 * Their colours are 0: nothing reads them.
 */
public class MobEffects {
    /** Slow falling. */
    public static final MobEffect f_19591_ = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0));
    /** Slowness. */
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0)
            .m_19472_(Attributes.f_22279_, UUID.nameUUIDFromBytes("slowness".getBytes()).toString(), -0.15,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
    /** Jump boost. */
    public static final MobEffect f_19603_ = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0));
    /** Resistance. */
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0));
    /** Invisibility. */
    public static final MobEffect f_19609_ = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0));
    /** Blindness. */
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0));
    /** Night vision. */
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0));
    /** Levitation. */
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0));

    private static MobEffect register(String path, MobEffect effect) {
        return Registry.m_122965_(BuiltInRegistries.MOB_EFFECT, new ResourceLocation("minecraft", path), effect);
    }
}
