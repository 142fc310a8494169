// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The attributes (with base values) an entity type starts with. */
public class AttributeSupplier {
    private final Map<Attribute, Double> bases;

    public AttributeSupplier(Map<Attribute, Double> bases) {
        this.bases = Map.copyOf(bases);
    }

    /** A fresh instance, or null when the attribute is not in this supplier. */
    public AttributeInstance createInstance(Attribute attribute) {
        Double base = bases.get(attribute);
        if (base == null) return null;
        AttributeInstance inst = new AttributeInstance(attribute);
        inst.m_22100_(base);
        return inst;
    }

    public boolean hasAttribute(Attribute attribute) { return bases.containsKey(attribute); }

    public double getValue(Attribute attribute) {
        Double base = bases.get(attribute);
        if (base == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return attribute.sanitizeValue(base);
    }

    public double getBaseValue(Attribute attribute) { return getValue(attribute); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<Attribute, Double> bases = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder add(Attribute attribute) {
            bases.put(attribute, attribute.getDefaultValue());
            return this;
        }

        public Builder m_22268_(Attribute attribute, double base) {
            bases.put(attribute, base);
            return this;
        }

        public AttributeSupplier m_22265_() { return new AttributeSupplier(new HashMap<>(bases)); }
    }
}
