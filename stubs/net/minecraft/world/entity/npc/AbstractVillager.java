// Stand-in for Minecraft's net.minecraft.world.entity.npc.AbstractVillager, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.npc;

public class AbstractVillager extends net.minecraft.world.entity.PathfinderMob {
    public AbstractVillager(net.minecraft.world.entity.EntityType<? extends AbstractVillager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
