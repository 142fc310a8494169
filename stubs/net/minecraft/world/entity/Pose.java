// Stand-in for Minecraft's net.minecraft.world.entity.Pose, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING
}
