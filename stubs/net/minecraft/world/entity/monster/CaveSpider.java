// Stand-in for Minecraft's net.minecraft.world.entity.monster.CaveSpider, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

public class CaveSpider extends Spider {
    public CaveSpider(net.minecraft.world.entity.EntityType<? extends CaveSpider> type, net.minecraft.world.level.Level level) { super(type, level); }
}
