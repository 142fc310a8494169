// Stand-in for Minecraft's net.minecraft.nbt.NumericTag, written for this mod from its callers; not the real class.
package net.minecraft.nbt;

/** A tag that holds a number. */
public interface NumericTag extends Tag {
    Number number();
}
