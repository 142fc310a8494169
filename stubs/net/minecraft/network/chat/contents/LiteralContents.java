// Stand-in for Minecraft's net.minecraft.network.chat.contents.LiteralContents, written for this mod from its callers; not the real class.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Literal text. */
public record LiteralContents(String text) implements ComponentContents {
}
