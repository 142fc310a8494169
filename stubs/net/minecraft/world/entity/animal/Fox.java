// Stand-in for Minecraft's net.minecraft.world.entity.animal.Fox, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal;

public class Fox extends Animal {
    public Fox(net.minecraft.world.entity.EntityType<? extends Fox> type, net.minecraft.world.level.Level level) { super(type, level); }
}
