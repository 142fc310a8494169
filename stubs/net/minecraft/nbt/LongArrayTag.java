// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

import java.util.Arrays;

/** A long array (the tag owns its array). */
public record LongArrayTag(long[] value) implements Tag {
    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    @Override public Tag m_6426_() { return new LongArrayTag(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[L;" + Arrays.toString(value).substring(1); }
}
