// Stand-in for Minecraft's net.minecraft.world.entity.animal.sniffer.Sniffer, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer extends net.minecraft.world.entity.animal.Animal {
    public Sniffer(net.minecraft.world.entity.EntityType<? extends Sniffer> type, net.minecraft.world.level.Level level) { super(type, level); }
}
