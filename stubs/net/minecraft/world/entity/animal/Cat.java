// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cat, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Cat extends Animal {
    public Cat(net.minecraft.world.entity.EntityType<? extends Cat> type, net.minecraft.world.level.Level level) { super(type, level); }
}
