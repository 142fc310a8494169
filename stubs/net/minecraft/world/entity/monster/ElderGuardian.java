// Stand-in for Minecraft's net.minecraft.world.entity.monster.ElderGuardian, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class ElderGuardian extends Guardian {
    public ElderGuardian(net.minecraft.world.entity.EntityType<? extends ElderGuardian> type, net.minecraft.world.level.Level level) { super(type, level); }
}
