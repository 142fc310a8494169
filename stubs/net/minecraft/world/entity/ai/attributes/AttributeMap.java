// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

/** The attributes of one living entity, created from its type's supplier. */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    /** The entity's instance of the attribute, or null when its type does not have it. */
    public AttributeInstance getInstance(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(a));
    }

    public boolean hasAttribute(Attribute attribute) {
        return attributes.get(attribute) != null || supplier.hasAttribute(attribute);
    }

    public double getValue(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.m_22135_() : supplier.getValue(attribute);
    }

    public double getBaseValue(Attribute attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst != null ? inst.m_22115_() : supplier.getBaseValue(attribute);
    }
}
