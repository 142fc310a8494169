// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zombie, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Zombie extends Monster {
    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) { super(type, level); }
}
