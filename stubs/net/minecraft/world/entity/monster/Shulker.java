// Stand-in for Minecraft's net.minecraft.world.entity.monster.Shulker, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Shulker extends net.minecraft.world.entity.PathfinderMob implements Enemy {
    public Shulker(net.minecraft.world.entity.EntityType<? extends Shulker> type, net.minecraft.world.level.Level level) { super(type, level); }
}
