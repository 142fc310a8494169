// Stand-in for Minecraft's net.minecraft.world.entity.animal.SnowGolem, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class SnowGolem extends net.minecraft.world.entity.PathfinderMob {
    public SnowGolem(net.minecraft.world.entity.EntityType<? extends SnowGolem> type, net.minecraft.world.level.Level level) { super(type, level); }
}
