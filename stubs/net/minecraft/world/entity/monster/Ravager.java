// Stand-in for Minecraft's net.minecraft.world.entity.monster.Ravager, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Ravager extends Monster {
    public Ravager(net.minecraft.world.entity.EntityType<? extends Ravager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
