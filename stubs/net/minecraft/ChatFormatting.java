// Stand-in for Minecraft's net.minecraft.ChatFormatting, written for this mod from its callers; not the real class.
package net.minecraft;

public class ChatFormatting {
}
