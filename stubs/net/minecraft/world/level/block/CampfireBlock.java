// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

public class CampfireBlock {
}
