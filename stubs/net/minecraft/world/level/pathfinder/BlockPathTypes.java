// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.BlockPathTypes, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    OPEN, WATER, LEAVES, DANGER_FIRE, DAMAGE_FIRE
}
