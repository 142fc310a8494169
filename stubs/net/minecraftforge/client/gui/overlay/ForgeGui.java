// Stand-in for Forge's net.minecraftforge.client.gui.overlay.ForgeGui, written for this mod from its callers; not the real class.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
