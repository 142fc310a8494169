// Stand-in for Minecraft's net.minecraft.world.entity.monster.MagmaCube, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class MagmaCube extends Slime {
    public MagmaCube(net.minecraft.world.entity.EntityType<? extends MagmaCube> type, net.minecraft.world.level.Level level) { super(type, level); }
}
