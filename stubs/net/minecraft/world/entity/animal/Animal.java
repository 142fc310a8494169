// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.PathfinderMob {
    public Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) { super(type, level); }
}
