// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster.warden;

public class Warden extends net.minecraft.world.entity.monster.Monster {
    public Warden(net.minecraft.world.entity.EntityType<? extends Warden> type, net.minecraft.world.level.Level level) { super(type, level); }
}
