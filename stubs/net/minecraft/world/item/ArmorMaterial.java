// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterial, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

/** What armour of a material gives: defence per piece, toughness, knockback resistance. */
public interface ArmorMaterial {
    int defense(ArmorItem.Type type);

    float toughness();

    float knockbackResistance();
}
