// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.horse;

public class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
    public AbstractHorse(net.minecraft.world.entity.EntityType<? extends AbstractHorse> type, net.minecraft.world.level.Level level) { super(type, level); }
}
