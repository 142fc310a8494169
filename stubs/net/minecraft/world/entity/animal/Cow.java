// Stand-in for Minecraft's net.minecraft.world.entity.animal.Cow, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Cow extends Animal {
    public Cow(net.minecraft.world.entity.EntityType<? extends Cow> type, net.minecraft.world.level.Level level) { super(type, level); }
}
