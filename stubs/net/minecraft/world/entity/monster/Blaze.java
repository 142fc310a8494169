// Stand-in for Minecraft's net.minecraft.world.entity.monster.Blaze, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Blaze extends Monster {
    public Blaze(net.minecraft.world.entity.EntityType<? extends Blaze> type, net.minecraft.world.level.Level level) { super(type, level); }
}
