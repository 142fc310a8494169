// Stand-in for Minecraft's net.minecraft.world.entity.monster.AbstractIllager, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class AbstractIllager extends Monster {
    public AbstractIllager(net.minecraft.world.entity.EntityType<? extends AbstractIllager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
