// Stand-in for Minecraft's net.minecraft.world.item.ArmorMaterials, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Only Netherite is defined, and no durability, enchantability, sound or repair item is kept,
     * unlike Minecraft's enum.
     */
    NETHERITE(3, 8, 6, 3, 3.0F, 0.1F);

    private final int[] defense;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(int helmet, int chestplate, int leggings, int boots, float toughness, float knockbackResistance) {
        this.defense = new int[]{helmet, chestplate, leggings, boots};
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    @Override
    public int defense(ArmorItem.Type type) {
        return defense[type.ordinal()];
    }

    @Override
    public float toughness() {
        return toughness;
    }

    @Override
    public float knockbackResistance() {
        return knockbackResistance;
    }
}
