// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.screens;

public class Screen {
}
