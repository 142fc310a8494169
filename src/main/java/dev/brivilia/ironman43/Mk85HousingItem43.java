/*
 * Defines the housing as a netherite-based chestplate whose chest-slot attributes depend on the
 * suit's state: the FULL_ values when NanoSuit43 reports it formed, otherwise values scaled by
 * NanoParts43.armourShare. Tooltip lines, the modifier block and the glint are suppressed, the
 * armour texture is fixed, and client rendering hooks come from Mk85ItemClient43.
 */
package dev.brivilia.ironman43;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.brivilia.ironman43.client.Mk85ItemClient43;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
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
 * The Mk.85 housing chestplate. Its armour attributes scale with the share of formed parts
 * while the suit is not formed.
 */
public final class Mk85HousingItem43 extends ArmorItem {
    /** Full-wear stats. */
    public static final double FULL_ARMOUR = 20.0D;
    public static final double FULL_TOUGHNESS = 12.0D;
    public static final double FULL_KNOCKBACK = 0.4D;

    public Mk85HousingItem43() {
        super(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE,
                new Item.Properties().m_41497_(Rarity.EPIC).m_41486_().m_41487_(1));
    }

    /** Formed: full stats. Not formed: stats scaled by NanoParts43.armourShare, none at zero. */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Three cases: any other slot falls through to ArmorItem's own modifiers; the chest slot
        // of a formed suit gets partShare(1.0F), that is 20 armour, 12 toughness and 0.4 knockback
        // resistance; only an unformed chest slot reaches the share below.
        if (slot != EquipmentSlot.CHEST || NanoSuit43.formed(stack)) {
            return slot == EquipmentSlot.CHEST ? partShare(1.0F) : super.getAttributeModifiers(slot, stack);
        }
        float k = NanoParts43.armourShare(stack);
        if (k <= 0.0F) {
            // A share of zero or less yields an empty map, so the worn housing adds no armour,
            // toughness or knockback resistance at all.
            return ImmutableMultimap.of();
        }
        return partShare(k);
    }

    private static Multimap<Attribute, AttributeModifier> partShare(float k) {
        // One fixed UUID is used for all three modifiers and on every call.
        UUID id = UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E");
        // Armour is rounded up to a whole point after subtracting 0.0001, so a float product a
        // hair above a whole number is not pushed up: k = 0.5 gives ceil(9.9999) = 10, k = 0.26
        // gives ceil(5.1999) = 6; toughness and knockback stay unrounded, 3.12 and 0.104 for k =
        // 0.26.
        return ImmutableMultimap.of(
                Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", Math.ceil(FULL_ARMOUR * k - 0.0001), AttributeModifier.Operation.ADDITION),
                Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", FULL_TOUGHNESS * k, AttributeModifier.Operation.ADDITION),
                Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", FULL_KNOCKBACK * k, AttributeModifier.Operation.ADDITION));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Every stack, slot and layer type gets the same texture path.
        return "brivilia:textures/models/armor/solar_suit_layer_1.png";
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Intentionally empty: the housing adds no tooltip lines.
    }

    /** Hides the attribute modifier block of the tooltip. */
    @Override
    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return ItemStack.TooltipPart.MODIFIERS.m_41809_();
    }

    /** Never shows the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Client-side rendering hooks are supplied by Mk85ItemClient43.extensions().
        consumer.accept(Mk85ItemClient43.extensions());
    }
}
