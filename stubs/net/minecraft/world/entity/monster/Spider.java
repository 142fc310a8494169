// Stand-in for Minecraft's net.minecraft.world.entity.monster.Spider, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class Spider extends Monster {
    public Spider(net.minecraft.world.entity.EntityType<? extends Spider> type, net.minecraft.world.level.Level level) { super(type, level); }
}
