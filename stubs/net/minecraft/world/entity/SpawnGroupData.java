// Stand-in for Minecraft's net.minecraft.world.entity.SpawnGroupData, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
