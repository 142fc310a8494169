// Stand-in for Forge's net.minecraftforge.client.gui.overlay.NamedGuiOverlay, written for this mod from its callers; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public record NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
}
