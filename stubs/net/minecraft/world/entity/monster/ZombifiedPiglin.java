// Stand-in for Minecraft's net.minecraft.world.entity.monster.ZombifiedPiglin, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class ZombifiedPiglin extends Zombie implements net.minecraft.world.entity.NeutralMob {
    public ZombifiedPiglin(net.minecraft.world.entity.EntityType<? extends ZombifiedPiglin> type, net.minecraft.world.level.Level level) { super(type, level); }
}
