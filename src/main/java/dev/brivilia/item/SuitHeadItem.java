package dev.brivilia.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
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
 * A standalone suit helmet of one style. Non-player wearers render it through the shared head
 * model (via {@link SuitHeadItemClient}).
 */
public final class SuitHeadItem extends ArmorItem {

    private final SuitStyle style;

    public SuitHeadItem(SuitStyle style) {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties().m_41497_(Rarity.EPIC).m_41486_());
        // A null style falls back to S2025, so style() never returns null.
        this.style = style == null ? SuitStyle.S2025 : style;
    }

    public SuitStyle style() {
        return style;
    }

    /** Head texture for a style (S2025 when null). */
    public static String texturePath(SuitStyle style) {
        // For example, S2025 or null gives "brivilia:textures/entity/solar_suit_head.png".
        return "brivilia:textures/entity/"
                + (style == null ? SuitStyle.S2025 : style).headId() + ".png";
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Players keep the suit layer texture; everyone else shows the style's head texture.
        return entity instanceof Player
                ? SolarSuitItem.ARMOR_TEXTURE
                : texturePath(style);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
    }

    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return ItemStack.TooltipPart.MODIFIERS.m_41809_();
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Client rendering goes through SuitHeadItemClient.
        consumer.accept(SuitHeadItemClient.extensions());
    }
}
