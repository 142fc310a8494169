// Stand-in for Minecraft's net.minecraft.world.entity.animal.camel.Camel, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.camel;

public class Camel extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public Camel(net.minecraft.world.entity.EntityType<? extends Camel> type, net.minecraft.world.level.Level level) { super(type, level); }
}
