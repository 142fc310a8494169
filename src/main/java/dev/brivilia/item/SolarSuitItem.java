/*
 * Defines the solar suit armour items, each one a netherite-material piece for a single slot that
 * carries a SuitStyle. A missing style defaults to S2025. piece() maps the slot to a SuitPieces
 * bit, which SuitPieces reads to build set masks. Every piece renders with one shared layer
 * texture and hands client rendering to SolarSuitItemClient.
 */
package dev.brivilia.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * A piece of the Superman solar suit, one item per body slot (chest / legs / boots).
 */
public final class SolarSuitItem extends ArmorItem {

    /**
     * ShazamSuitItem and SuitHeadItem also return this path for the pieces they don't give a head
     * texture, so changing it affects all three.
     */
    public static final String ARMOR_TEXTURE = "brivilia:textures/models/armor/solar_suit_layer_1.png";

    private final SuitStyle style;

    public SolarSuitItem() {
        this(ArmorItem.Type.CHESTPLATE, SuitStyle.S2025);
    }

    public SolarSuitItem(ArmorItem.Type type) {
        this(type, SuitStyle.S2025);
    }

    public SolarSuitItem(ArmorItem.Type type, SuitStyle style) {
        super(ArmorMaterials.NETHERITE, type, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_());
        // A null style falls back to S2025, so style() never returns null.
        this.style = style == null ? SuitStyle.S2025 : style;
    }

    /**
     * Suit piece bitmask this item contributes to the set: chest 1, legs 2, boots 4.
     */
    public int piece() {
        // Any type other than leggings or boots, such as a helmet, counts as CHEST (1); for
        // example, a boots item gives FEET (4).
        return switch (m_266204_()) {
            case LEGGINGS -> SuitPieces.LEGS;
            case BOOTS -> SuitPieces.FEET;
            default -> SuitPieces.CHEST;
        };
    }

    public SuitStyle style() {
        return style;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Every style and slot shares the one suit layer texture.
        return ARMOR_TEXTURE;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    }

    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return ItemStack.TooltipPart.MODIFIERS.m_41809_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(SolarSuitItemClient.extensions());
    }
}
