// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

public class CycleButton {
}
