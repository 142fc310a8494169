// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

/** A change to an attribute, known by its UUID: an amount and how it applies. */
public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getId() { return id; }
    public String getName() { return name; }
    public Operation m_22217_() { return operation; }
    public double m_22218_() { return amount; }

    @Override
    public boolean equals(Object o) {
        return o instanceof AttributeModifier m && m.id.equals(id);
    }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        return "AttributeModifier{" + amount + ", " + operation + ", " + name + ", " + id + "}";
    }

    /**
     * ADDITION adds to the base; MULTIPLY_BASE adds base × amount; MULTIPLY_TOTAL multiplies the
     * result by (1 + amount).
     */
    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL
    }
}
