// Stand-in for Minecraft's net.minecraft.network.chat.Component, written for this mod from its callers; not the real class.
package net.minecraft.network.chat;

public class Component {
}
