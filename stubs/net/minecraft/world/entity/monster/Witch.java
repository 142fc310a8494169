// Stand-in for Minecraft's net.minecraft.world.entity.monster.Witch, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Witch extends Monster {
    public Witch(net.minecraft.world.entity.EntityType<? extends Witch> type, net.minecraft.world.level.Level level) { super(type, level); }
}
