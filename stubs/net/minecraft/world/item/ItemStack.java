// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.TagData;
import net.minecraft.tags.TagKey;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ItemLike;

/** A count of an item with an optional NBT tag (damage lives in the tag, as "Damage"). */
public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.AIR || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.AIR : item;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean m_204117_(TagKey<Item> tag) {
        return TagData.contains(tag, m_41720_().id());
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41774_(int amount) {
        m_41764_(count - amount);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** save: the item id, count and tag. */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.m_7981_(m_41720_())));
        out.m_128405_("Count", m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** of: a stack from saved data (empty for an item that is not registered). */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.m_7745_(new net.minecraft.resources.ResourceLocation(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128431_().isEmpty();
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag tag) {
        this.tag = tag;
    }

    public boolean m_41793_() {
        return tag != null && tag.m_128441_("Enchantments");
    }

    public String m_41778_() {
        return m_41720_().m_5671_(this);
    }

    public Component m_41786_() {
        return m_41720_().m_7626_(this);
    }

    public int m_41779_() {
        return m_41720_().m_8105_(this);
    }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        return m_41720_().getAttributeModifiers(slot, this);
    }

    /**
     * getTooltipLines, as a screen builds it for a hovered stack: the name, the item's own lines,
     * the attribute lines per slot unless hidden (the item's default hide flags or the tag's
     * HideFlags), the item id with advanced tooltips; then Forge's ItemTooltipEvent may edit them.
     */
    public java.util.List<Component> m_41651_(net.minecraft.world.entity.player.Player player, TooltipFlag flag) {
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        int hidden = m_41720_().getDefaultTooltipHideFlags(this) | (m_41782_() ? tag.m_128451_("HideFlags") : 0);
        if ((hidden & TooltipPart.MODIFIERS.m_41809_()) == 0) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                Multimap<Attribute, AttributeModifier> modifiers = m_41638_(slot);
                if (modifiers.isEmpty()) continue;
                lines.add(Component.m_237119_());
                lines.add(Component.m_237115_("item.modifiers." + slot.name().toLowerCase(java.util.Locale.ROOT)));
                modifiers.forEach((attribute, modifier) -> lines.add(Component.m_237110_(
                        "attribute.modifier." + (modifier.m_22218_() < 0 ? "take." : "plus.") + modifier.m_22217_().ordinal(),
                        Math.abs(modifier.m_22218_()), Component.m_237115_(attribute.toString()))));
            }
        }
        if (flag.m_7050_()) lines.add(Component.m_237113_(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ITEM.m_7981_(m_41720_()))));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, lines));
        return lines;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }

    public enum TooltipPart {
        ENCHANTMENTS, MODIFIERS, UNBREAKABLE, CAN_DESTROY, CAN_PLACE, ADDITIONAL, DYE, UPGRADES;

        /** The bit of this part in a hide-flags mask. */
        public int m_41809_() {
            return 1 << ordinal();
        }
    }
}
