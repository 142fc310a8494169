// Stand-in for Minecraft's net.minecraft.world.item.SwordItem, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) {
        super(properties);
    }
}
