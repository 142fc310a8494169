// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
