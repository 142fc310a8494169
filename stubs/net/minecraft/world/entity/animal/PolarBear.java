// Stand-in for Minecraft's net.minecraft.world.entity.animal.PolarBear, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class PolarBear extends Animal implements net.minecraft.world.entity.NeutralMob {
    public PolarBear(net.minecraft.world.entity.EntityType<? extends PolarBear> type, net.minecraft.world.level.Level level) { super(type, level); }
}
