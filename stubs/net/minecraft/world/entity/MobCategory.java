// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, MISC
}
