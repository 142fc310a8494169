// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper, written for this mod from its callers; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** The level of an enchantment on a stack (0 if absent), from its "Enchantments" list. */
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_() || stack.m_41783_() == null) return 0;
        if (!(stack.m_41783_().m_128423_("Enchantments") instanceof ListTag list)) return 0;
        String id = enchantment.id().toString();
        for (Tag t : list) {
            if (t instanceof CompoundTag entry && id.equals(entry.m_128461_("id"))) return entry.m_128451_("lvl");
        }
        return 0;
    }

    /** Damage protection of the worn stacks against a source: the sum of their Protection levels. */
    public static int m_44856_(Iterable<ItemStack> armor, DamageSource source) {
        int sum = 0;
        for (ItemStack stack : armor) sum += m_44843_(Enchantments.PROTECTION, stack);
        return sum;
    }
}
