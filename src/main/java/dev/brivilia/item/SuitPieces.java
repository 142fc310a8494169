package dev.brivilia.item;

import dev.brivilia.BriviLia;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.RegistryObject;

/** Suit-set power bitmasks and loadout helpers for the modular suit pieces. Head included. */
public final class SuitPieces {

    /**
     * Same bit values as ShazamSuitItem and SolarSuitItem.piece(). ALL is body only (7); FULL adds
     * the head (15).
     */
    public static final int CHEST = 1;
    public static final int LEGS = 2;
    public static final int FEET = 4;
    public static final int ALL = CHEST | LEGS | FEET;
    public static final int HEAD = 8;
    public static final int FULL = HEAD | ALL;
    public static final TagKey<Item> HEADS =
            TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("brivilia", "suit_heads"));

    private SuitPieces() {
    }

    private static SolarSuitItem item(ItemStack stack) {
        // Only SolarSuitItem matches. Shazam pieces and SuitHeadItem helmets give null here.
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof SolarSuitItem suit ? suit : null;
    }

    private static boolean is(ItemStack stack, int piece) {
        SolarSuitItem suit = item(stack);
        return suit != null && suit.piece() == piece;
    }

    private static EquipmentSlot slotOf(int piece) {
        // Any value other than CHEST or LEGS maps to FEET, HEAD (8) and 0 included.
        return piece == CHEST ? EquipmentSlot.CHEST : piece == LEGS ? EquipmentSlot.LEGS : EquipmentSlot.FEET;
    }

    /**
     * Counts full() results: fullChecks for full, partialChecks otherwise.
     */
    public static long fullChecks, partialChecks;
    /**
     * Overwritten on every mask() call, whichever entity it was for. It is volatile, so other
     * threads see the latest write.
     */
    public static volatile int lastMask;

    /** Bitmask core worn: CHEST|LEGS|FEET (head tracked only via powerMask). */
    public static int mask(LivingEntity entity) {
        if (entity == null) {
            return 0;
        }
        int mask = 0;
        // A slot counts only when it holds the matching piece; leggings in the chest slot add
        // nothing.
        if (is(entity.m_6844_(EquipmentSlot.CHEST), CHEST)) mask |= CHEST;
        if (is(entity.m_6844_(EquipmentSlot.LEGS), LEGS)) mask |= LEGS;
        if (is(entity.m_6844_(EquipmentSlot.FEET), FEET)) mask |= FEET;
        lastMask = mask;
        return mask;
    }

    /** Power bits include the head as soon as any suit head is worn. */
    public static int powerMask(LivingEntity entity) {
        int m = mask(entity);
        // Any SuitHeadItem sets the head bit. Styles are never compared, so a mixed-style outfit
        // still gives 15.
        return m | (headStyle(entity) != null ? HEAD : 0);
    }

    /** True when chest, legs, boots and a suit head of any style are all worn. */
    public static boolean full(LivingEntity entity) {
        // For example, chest, legs and boots without a head give 7, which is not FULL.
        boolean full = powerMask(entity) == FULL;
        if (full) {
            fullChecks++;
        } else {
            partialChecks++;
        }
        return full;
    }

    /** Number of suit slots worn (0-4, head included). */
    public static int count(LivingEntity entity) {
        // For example, chest, boots and head give 1|4|8 = 13, which is 3 pieces.
        return Integer.bitCount(powerMask(entity));
    }

    /** Piece value an item carries toward the suit set, or 0 for non-suit items. */
    public static int pieceOf(ItemStack stack) {
        SolarSuitItem suit = item(stack);
        return suit == null ? 0 : suit.piece();
    }

    /** True for any modular suit piece (chest, legs or boots). */
    public static boolean isPiece(ItemStack stack) {
        // Helmets give 0 from pieceOf, so isPiece is false for them.
        return pieceOf(stack) != 0;
    }

    /** Style carried by a suit piece item, or null for non-suit items. */
    public static SuitStyle styleOf(ItemStack stack) {
        SolarSuitItem suit = item(stack);
        return suit == null ? null : suit.style();
    }

    /** Style of the suit piece worn in a slot, or null if there is none. */
    public static SuitStyle styleIn(LivingEntity entity, int piece) {
        if (entity == null) {
            return null;
        }
        SolarSuitItem suit = item(entity.m_6844_(slotOf(piece)));
        // The piece check rejects items in the wrong slot. Because HEAD maps to the feet slot and
        // no suit item has piece 8, styleIn(entity, HEAD) is always null.
        return suit != null && suit.piece() == piece ? suit.style() : null;
    }

    /** Style of a living chest-piece wearer, or null when not wearing a suit chestplate. */
    public static SuitStyle chestStyle(LivingEntity entity) {
        return styleIn(entity, CHEST);
    }

    /** Complete default Superman suit, head included. */
    public static ItemStack[] fullSet() {
        return fullSet(SuitStyle.S2025);
    }

    /** Complete suit of the given style, head included (chest, legs, feet, head). */
    public static ItemStack[] fullSet(SuitStyle style) {
        // A null style falls back to S2025. The order here is chest, legs, feet, head, unlike
        // outfit().
        SuitStyle s = style == null ? SuitStyle.S2025 : style;
        return new ItemStack[]{
                stack(s, CHEST),
                stack(s, LEGS),
                stack(s, FEET),
                headStack(s)
        };
    }

    private static ItemStack stack(SuitStyle style, int piece) {
        RegistryObject<Item> item = BriviLia.suitPiece(style, piece);
        // An unregistered piece gives the empty stack instead of throwing; callers skip empty
        // stacks.
        return item.isPresent() ? new ItemStack(item.get()) : ItemStack.f_41583_;
    }

    /** Adds one of every piece to the player's inventory (items drop if it is full). */
    public static void giveFullSet(Player player) {
        giveFullSet(player, SuitStyle.S2025);
    }

    /** Adds one of every piece of the given style to the player's inventory. */
    public static void giveFullSet(Player player, SuitStyle style) {
        for (ItemStack piece : outfit(style)) {
            // Empty stacks are skipped, so an unregistered piece gives nothing.
            if (!piece.m_41619_() && !player.m_150109_().m_36054_(piece)) {
                player.m_36176_(piece, false);
            }
        }
    }

    /** Equips every piece into its matching body slot (old pieces go to the bag, then the world). */
    public static void equipFullSet(Player player, SuitStyle style) {
        ItemStack[] set = outfit(style);
        // Must follow outfit()'s order: head, chest, legs, feet. fullSet() starts with chest and
        // would put pieces in the wrong slots.
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < set.length; i++) {
            // An unregistered piece leaves whatever is already worn in that slot.
            if (set[i].m_41619_()) {
                continue;
            }
            // The old item is read before the slot is replaced, so it can be handed back rather
            // than lost.
            ItemStack old = player.m_6844_(slots[i]);
            player.m_8061_(slots[i], set[i]);
            if (!old.m_41619_() && !player.m_150109_().m_36054_(old)) {
                player.m_36176_(old, false);
            }
        }
    }

    /** Style of a suit helmet item, or null when the item isn't one. */
    public static SuitStyle headStyleOf(ItemStack stack) {
        return stack != null && !stack.m_41619_() && stack.m_41720_() instanceof SuitHeadItem h
                ? h.style() : null;
    }

    public static boolean isHead(ItemStack stack) {
        return headStyleOf(stack) != null;
    }

    /** Style of the suit helmet worn on a living entity's head, or null. */
    public static SuitStyle headStyle(LivingEntity entity) {
        return entity == null ? null : headStyleOf(entity.m_6844_(EquipmentSlot.HEAD));
    }

    /** Helmet stack of a style, or an empty stack if the helmet isn't registered. */
    public static ItemStack headStack(SuitStyle style) {
        RegistryObject<Item> item = BriviLia.suitHead(style == null ? SuitStyle.S2025 : style);
        // A null style falls back to S2025; an unregistered helmet gives the empty stack.
        return item.isPresent() ? new ItemStack(item.get()) : ItemStack.f_41583_;
    }

    /** The 4 piece stacks of one suit style, ordered for equipping (head, chest, legs, feet). */
    public static ItemStack[] outfit(SuitStyle style) {
        // Index order must stay in step with the slot array in equipFullSet.
        SuitStyle s = style == null ? SuitStyle.S2025 : style;
        return new ItemStack[]{
                headStack(s),
                stack(s, CHEST), stack(s, LEGS), stack(s, FEET)
        };
    }
}
