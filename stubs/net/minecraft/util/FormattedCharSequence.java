// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence, written for this mod from its callers; not the real class.
package net.minecraft.util;

/** Styled characters: a line of text made by {@code Font} (its toString is the text). */
public interface FormattedCharSequence {
}
