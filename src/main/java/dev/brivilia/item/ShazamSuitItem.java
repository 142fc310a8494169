package dev.brivilia.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
 * Shazam suit pieces (head / chest / legs / boots).
 */
public final class ShazamSuitItem extends ArmorItem {

    // Piece bits of the Shazam set mask.
    public static final int HEAD = 8;
    /**
     * The bit values match SuitPieces (CHEST 1, LEGS 2, FEET 4, HEAD 8), so masks from either
     * class line up; ALL is 8|1|2|4 = 15.
     */
    public static final int CHEST = 1;
    public static final int LEGS = 2;
    public static final int FEET = 4;
    public static final int BODY = CHEST | LEGS | FEET;
    public static final int ALL = HEAD | BODY;

    public ShazamSuitItem(ArmorItem.Type type) {
        super(ArmorMaterials.NETHERITE, type, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_());
    }

    /** Piece bitmask this item contributes to the Shazam set. */
    public int piece() {
        // Any type other than helmet, leggings or boots falls to the default, so the chestplate
        // counts as CHEST.
        return switch (m_266204_()) {
            case HELMET -> HEAD;
            case LEGGINGS -> LEGS;
            case BOOTS -> FEET;
            default -> CHEST;
        };
    }

    public SuitStyle style() {
        return SuitStyle.SHAZAM;
    }

    /** Shazam piece bitmask of an item, or 0 if it isn't a Shazam armour piece. */
    public static int pieceOf(ItemStack stack) {
        // A null stack, an empty stack or any other item gives 0, which matches no piece bit.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof ShazamSuitItem s ? s.piece() : 0;
    }

    /** Bitmask of Shazam pieces (HEAD/CHEST/LEGS/FEET) worn, head included. */
    public static int mask(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        int m = 0;
        // A slot counts only when it holds the matching piece; Shazam boots worn in the chest slot
        // add nothing.
        if (pieceOf(entity.m_6844_(EquipmentSlot.HEAD)) == HEAD) m |= HEAD;
        if (pieceOf(entity.m_6844_(EquipmentSlot.CHEST)) == CHEST) m |= CHEST;
        if (pieceOf(entity.m_6844_(EquipmentSlot.LEGS)) == LEGS) m |= LEGS;
        if (pieceOf(entity.m_6844_(EquipmentSlot.FEET)) == FEET) m |= FEET;
        return m;
    }

    /** True when the full Shazam outfit (head + chest + legs + boots) is worn. */
    public static boolean fullSet(LivingEntity entity) {
        // Needs all four bits (15); body only gives 7, and head only gives 8.
        return mask(entity) == ALL;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Non-player wearers show the Shazam head texture on the helmet; everything else uses the
        // solar suit layer.
        if (m_266204_() == ArmorItem.Type.HELMET && !(entity instanceof Player)) {
            return SuitHeadItem.texturePath(SuitStyle.SHAZAM);
        }
        return SolarSuitItem.ARMOR_TEXTURE;
    }

    /**
     * Adds no tooltip lines of its own.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    }

    /**
     * Hides the MODIFIERS part of the tooltip by default.
     */
    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return ItemStack.TooltipPart.MODIFIERS.m_41809_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Client rendering hooks are reached only through ShazamSuitItemClient.
        consumer.accept(ShazamSuitItemClient.extensions());
    }
}
