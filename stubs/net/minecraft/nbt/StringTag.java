// Stand-in for Minecraft's net.minecraft.nbt.StringTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

/** A String value. */
public record StringTag(String value) implements Tag {
    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public Tag m_6426_() { return this; }
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
