// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents, written for this mod from its callers; not the real class.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
