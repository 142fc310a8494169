// Stand-in for Minecraft's net.minecraft.world.entity.monster.Endermite, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Endermite extends Monster {
    public Endermite(net.minecraft.world.entity.EntityType<? extends Endermite> type, net.minecraft.world.level.Level level) { super(type, level); }
}
