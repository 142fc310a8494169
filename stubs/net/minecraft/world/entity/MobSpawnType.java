// Stand-in for Minecraft's net.minecraft.world.entity.MobSpawnType, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, SPAWN_EGG, COMMAND, PATROL
}
