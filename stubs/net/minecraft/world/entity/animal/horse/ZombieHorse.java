// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.ZombieHorse, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.horse;

public class ZombieHorse extends AbstractHorse {
    public ZombieHorse(net.minecraft.world.entity.EntityType<? extends ZombieHorse> type, net.minecraft.world.level.Level level) { super(type, level); }
}
