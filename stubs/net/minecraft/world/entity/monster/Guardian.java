// Stand-in for Minecraft's net.minecraft.world.entity.monster.Guardian, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Guardian extends Monster {
    public Guardian(net.minecraft.world.entity.EntityType<? extends Guardian> type, net.minecraft.world.level.Level level) { super(type, level); }
}
