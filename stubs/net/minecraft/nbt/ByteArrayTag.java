// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

import java.util.Arrays;

/** A byte array (the tag owns its array). */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override public byte m_7060_() { return TAG_BYTE_ARRAY; }
    @Override public Tag m_6426_() { return new ByteArrayTag(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[B;" + Arrays.toString(value).substring(1); }
}
