// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment, written for this mod from its callers; not the real class.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

/** An enchantment kind, named by its id (stacks keep {id, lvl} entries under "Enchantments"). */
public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }
}
