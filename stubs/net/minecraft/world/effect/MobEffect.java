// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect, written for this mod from its callers; not the real class.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A status effect kind: its category, the attribute modifiers it applies while active
 * (amount × (amplifier + 1)) and its per-tick hook.
 */
public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation op) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), uuid, amount, op));
        return this;
    }

    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    /** Whether {@link #m_6742_} runs on a tick with this much duration left. */
    public boolean m_6584_(int duration, int amplifier) { return false; }

    /** The effect's own work on each tick {@link #m_6584_} allows. */
    public void m_6742_(LivingEntity entity, int amplifier) { }

    public void addAttributeModifiers(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = attributes.getInstance(e.getKey());
            if (inst == null) continue;
            AttributeModifier m = e.getValue();
            inst.m_22120_(m.getId());
            inst.m_22118_(new AttributeModifier(m.getId(), this + " " + amplifier,
                    m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }

    public void m_6386_(LivingEntity entity, AttributeMap attributes, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = attributes.getInstance(e.getKey());
            if (inst != null) inst.m_22120_(e.getValue().getId());
        }
    }

    @Override
    public String toString() {
        var id = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.m_7981_(this);
        return id != null ? id.toString() : getClass().getSimpleName();
    }
}
