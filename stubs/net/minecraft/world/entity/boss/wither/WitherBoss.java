// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
