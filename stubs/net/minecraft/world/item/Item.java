// Stand-in for Minecraft's net.minecraft.world.item.Item, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** An item kind; its id (and so its translation key) comes from the item registry. */
public class Item implements ItemLike {
    public Item(Properties properties) {
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    public ResourceLocation id() {
        return BuiltInRegistries.ITEM.m_7981_(this);
    }

    /** item.NAMESPACE.PATH */
    public String m_5524_() {
        ResourceLocation id = id();
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** The stack's name: the translated description id. */
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack));
    }

    /** A stack of one of this item. */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** Extra tooltip lines. */
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
    }

    /** Ticks while the stack is in an entity's inventory. */
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    /** Whether the stack shows the enchantment glint. */
    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return new InteractionResultHolder<>(InteractionResult.PASS);
    }

    public int m_8105_(ItemStack stack) {
        return 0;
    }

    /** The item's own attribute modifiers for a slot (armour gives its stats). */
    public Multimap<Attribute, AttributeModifier> defaultModifiers(EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    // ---- Forge item extensions ----

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return defaultModifiers(slot);
    }

    /** Forge: the armour layer texture, or null for the default. */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return null;
    }

    /** Forge: client render hooks of the item. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    /** Forge: tooltip parts hidden by default (ItemStack.TooltipPart bits). */
    public int getDefaultTooltipHideFlags(ItemStack stack) {
        return 0;
    }

    /** Forge: runs before a dropped stack's own update; true skips that update. */
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(id());
    }

    /** Stack size and rarity are not kept: nothing here stacks items or colours their names. */
    public static class Properties {
        public Properties m_41487_(int maxStackSize) {
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            return this;
        }

        /** Fire-resistant (a dropped stack does not burn; nothing burns items in this stand-in). */
        public Properties m_41486_() {
            return this;
        }
    }
}
