// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

import java.util.Arrays;

/** A int array (the tag owns its array). */
public record IntArrayTag(int[] value) implements Tag {
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(value.clone()); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag a && Arrays.equals(a.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return "[I;" + Arrays.toString(value).substring(1); }
}
