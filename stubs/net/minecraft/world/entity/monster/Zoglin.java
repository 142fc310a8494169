// Stand-in for Minecraft's net.minecraft.world.entity.monster.Zoglin, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Zoglin extends Monster {
    public Zoglin(net.minecraft.world.entity.EntityType<? extends Zoglin> type, net.minecraft.world.level.Level level) { super(type, level); }
}
