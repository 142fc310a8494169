// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
