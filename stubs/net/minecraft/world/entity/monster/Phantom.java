// Stand-in for Minecraft's net.minecraft.world.entity.monster.Phantom, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Phantom extends net.minecraft.world.entity.Mob implements Enemy {
    public Phantom(net.minecraft.world.entity.EntityType<? extends Phantom> type, net.minecraft.world.level.Level level) { super(type, level); }
}
