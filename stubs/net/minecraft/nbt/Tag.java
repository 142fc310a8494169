// Stand-in for Minecraft's net.minecraft.nbt.Tag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    /** Any numeric tag, for contains checks. */
    int TAG_ANY_NUMERIC = 99;

    /** The type id. */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();
}
