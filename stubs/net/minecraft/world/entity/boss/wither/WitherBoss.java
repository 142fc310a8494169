// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster {
    public WitherBoss(net.minecraft.world.entity.EntityType<? extends WitherBoss> type, net.minecraft.world.level.Level level) { super(type, level); }
}
