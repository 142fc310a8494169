// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments, written for this mod from its callers; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    /** sharpness */
    public static final Enchantment f_44977_ = new Enchantment(new ResourceLocation("minecraft", "sharpness"));
    public static final Enchantment PROTECTION = new Enchantment(new ResourceLocation("minecraft", "protection"));
}
