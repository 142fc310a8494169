// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

/** A double value. */
public record DoubleTag(double value) implements Tag, NumericTag {
    @Override public Number number() { return value; }
    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Tag m_6426_() { return this; }
    @Override public String toString() { return value + "d"; }
}
