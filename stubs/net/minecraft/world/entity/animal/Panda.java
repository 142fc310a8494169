// Stand-in for Minecraft's net.minecraft.world.entity.animal.Panda, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Panda extends Animal {
    public Panda(net.minecraft.world.entity.EntityType<? extends Panda> type, net.minecraft.world.level.Level level) { super(type, level); }
}
