// Stand-in for Minecraft's net.minecraft.world.entity.animal.Chicken, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Chicken extends Animal {
    public Chicken(net.minecraft.world.entity.EntityType<? extends Chicken> type, net.minecraft.world.level.Level level) { super(type, level); }
}
