// Stand-in for Minecraft's net.minecraft.world.entity.animal.Sheep, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Sheep extends Animal {
    public Sheep(net.minecraft.world.entity.EntityType<? extends Sheep> type, net.minecraft.world.level.Level level) { super(type, level); }
}
