// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

public interface NeutralMob {
}
