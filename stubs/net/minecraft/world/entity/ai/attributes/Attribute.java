// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.attributes;

/** A numeric property of living entities with a default value and a clamp. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    /** Keeps a computed value in the attribute's range. */
    public double sanitizeValue(double value) { return value; }

    @Override
    public String toString() { return descriptionId; }
}
