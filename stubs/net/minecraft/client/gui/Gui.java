// Stand-in for Minecraft's net.minecraft.client.gui.Gui, written for this mod from its callers; not the real class.
package net.minecraft.client.gui;

public class Gui {
}
