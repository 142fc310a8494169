// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One attribute of one entity: a base value and modifiers by UUID. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;
    private double cached;
    private boolean dirty = true;

    public AttributeInstance(Attribute attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.getDefaultValue();
    }

    public double m_22115_() { return baseValue; }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        // Only the cache is marked stale here. Minecraft's AttributeInstance also passes each
        // change to its owner so the value can be synced, which this stub never does.
        dirty = true;
    }

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }
    public Set<AttributeModifier> getModifiers() { return Set.copyOf(modifiers.values()); }

    public void m_22118_(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.getId())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.getId(), modifier);
        dirty = true;
    }

    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) dirty = true;
    }

    public Collection<AttributeModifier> getModifiers(AttributeModifier.Operation op) {
        Collection<AttributeModifier> out = new ArrayList<>();
        for (AttributeModifier m : modifiers.values()) if (m.m_22217_() == op) out.add(m);
        return out;
    }

    public double m_22135_() {
        if (dirty) {
            cached = calculate();
            dirty = false;
        }
        return cached;
    }

    private double calculate() {
        double base = baseValue;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
        for (AttributeModifier m : getModifiers(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0 + m.m_22218_();
        return attribute.sanitizeValue(value);
    }
}
