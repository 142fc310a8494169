// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents, written for this mod from its callers; not the real class.
package net.minecraft.network.chat;

/** What a component says before its siblings. */
public interface ComponentContents {
    /** The plain text of these contents (translations resolved). */
    String text();
}
