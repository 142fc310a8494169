// Stand-in for Minecraft's net.minecraft.world.entity.animal.Ocelot, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Ocelot extends Animal {
    public Ocelot(net.minecraft.world.entity.EntityType<? extends Ocelot> type, net.minecraft.world.level.Level level) { super(type, level); }
}
