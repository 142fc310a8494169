// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper, written for this mod from its callers; not the real class.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
