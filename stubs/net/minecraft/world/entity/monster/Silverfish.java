// Stand-in for Minecraft's net.minecraft.world.entity.monster.Silverfish, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Silverfish extends Monster {
    public Silverfish(net.minecraft.world.entity.EntityType<? extends Silverfish> type, net.minecraft.world.level.Level level) { super(type, level); }
}
