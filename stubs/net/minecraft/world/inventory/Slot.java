// Stand-in for Minecraft's net.minecraft.world.inventory.Slot, written for this mod from its callers; not the real class.
package net.minecraft.world.inventory;

public class Slot {
}
