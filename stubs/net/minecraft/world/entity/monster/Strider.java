// Stand-in for Minecraft's net.minecraft.world.entity.monster.Strider, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Strider extends net.minecraft.world.entity.animal.Animal {
    public Strider(net.minecraft.world.entity.EntityType<? extends Strider> type, net.minecraft.world.level.Level level) { super(type, level); }
}
