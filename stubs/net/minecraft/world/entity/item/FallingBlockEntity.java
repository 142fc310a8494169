// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
