// Stand-in for Minecraft's net.minecraft.world.entity.monster.Creeper, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Creeper extends Monster {
    public Creeper(net.minecraft.world.entity.EntityType<? extends Creeper> type, net.minecraft.world.level.Level level) { super(type, level); }
}
