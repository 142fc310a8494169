// Stand-in for Minecraft's net.minecraft.world.item.ItemDisplayContext, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, HEAD, GUI
}
