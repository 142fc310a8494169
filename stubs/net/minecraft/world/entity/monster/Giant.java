// Stand-in for Minecraft's net.minecraft.world.entity.monster.Giant, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Giant extends Monster {
    public Giant(net.minecraft.world.entity.EntityType<? extends Giant> type, net.minecraft.world.level.Level level) { super(type, level); }
}
