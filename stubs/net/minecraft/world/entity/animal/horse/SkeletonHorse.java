// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.SkeletonHorse, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.horse;

public class SkeletonHorse extends AbstractHorse {
    public SkeletonHorse(net.minecraft.world.entity.EntityType<? extends SkeletonHorse> type, net.minecraft.world.level.Level level) { super(type, level); }
}
