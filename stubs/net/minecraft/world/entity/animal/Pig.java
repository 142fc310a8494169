// Stand-in for Minecraft's net.minecraft.world.entity.animal.Pig, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Pig extends Animal {
    public Pig(net.minecraft.world.entity.EntityType<? extends Pig> type, net.minecraft.world.level.Level level) { super(type, level); }
}
