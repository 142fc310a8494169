// Stand-in for Minecraft's net.minecraft.nbt.IntTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

/** A int value. */
public record IntTag(int value) implements Tag, NumericTag {
    @Override public Number number() { return value; }
    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Tag m_6426_() { return this; }
    @Override public String toString() { return value + ""; }
}
