// Stand-in for Minecraft's net.minecraft.world.entity.monster.AbstractSkeleton, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class AbstractSkeleton extends Monster {
    public AbstractSkeleton(net.minecraft.world.entity.EntityType<? extends AbstractSkeleton> type, net.minecraft.world.level.Level level) { super(type, level); }
}
