// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.AbstractPiglin, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin extends net.minecraft.world.entity.monster.Monster {
    public AbstractPiglin(net.minecraft.world.entity.EntityType<? extends AbstractPiglin> type, net.minecraft.world.level.Level level) { super(type, level); }
}
