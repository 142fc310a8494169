package dev.brivilia.item;

import dev.brivilia.BriviLia;
import dev.brivilia.lex40.LexRegistry40;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lays out the Superman creative tab as one grid: a row of heads, then chest, legs and boots
 * rows, each holding every suit style and padded with blank spacers up to {@link #COLUMNS}.
 * Other entries of the tab follow the grid. NPC-only guns are removed from every tab.
 */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TabLayout42 {

    /**
     * With 4 styles each row holds 4 items plus 5 spacers. With more than 9 styles no spacers are
     * added and rows stop lining up.
     */
    public static final int COLUMNS = 9;

    public static int lastSpacers;
    public static int lastOthers;
    public static int gunsRemoved;

    private TabLayout42() {
    }

    /** The grid: heads, chests, legs and boots rows, one column per style, then spacers. */
    public static List<ItemStack> grid() {
        List<ItemStack> out = new ArrayList<>();
        int[] rows = {SuitPieces.HEAD, SuitPieces.CHEST, SuitPieces.LEGS, SuitPieces.FEET};
        // One counter runs across all rows, so with 4 styles the 20 spacers get indexes 0-19 and
        // none repeat.
        int spacer = 0;
        for (int row : rows) {
            for (SuitStyle style : SuitStyle.VALUES) {
                Item item = row == SuitPieces.HEAD
                        ? BriviLia.suitHead(style).get()
                        : BriviLia.suitPiece(style, row).get();
                out.add(new ItemStack(item));
            }
            for (int c = SuitStyle.VALUES.length; c < COLUMNS; c++) {
                // Each spacer gets the next index, so no two share a tag.
                out.add(spacer(spacer++));
            }
        }
        return out;
    }

    /** Blank spacer item; the index tag keeps each spacer stack distinct. */
    public static ItemStack spacer(int index) {
        ItemStack s = new ItemStack(BriviLia.TAB_SPACER.get());
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Spacer", index);
        s.m_41751_(tag);
        return s;
    }

    public static boolean isSpacer(ItemStack s) {
        return !s.m_41619_() && s.m_150930_(BriviLia.TAB_SPACER.get());
    }

    /** NPC-only guns withdrawn from the player tab. */
    public static boolean isNpcGun(ItemStack s) {
        if (s.m_41619_()) {
            return false;
        }
        Item i = s.m_41720_();
        return i == LexRegistry40.AK47 || i == LexRegistry40.M4A1 || i == LexRegistry40.PISTOL;
    }

    /**
     * Runs after higher-priority listeners, so entries they add are included in removal and
     * reordering.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void layout(BuildCreativeModeTabContentsEvent e) {
        // NPC-only guns are taken out of every tab.
        List<ItemStack> keys = new ArrayList<>();
        // Keys are copied first so that removal never happens while iterating the entries.
        for (var entry : e.getEntries()) {
            keys.add(entry.getKey());
        }
        for (ItemStack k : keys) {
            if (isNpcGun(k)) {
                e.getEntries().remove(k);
                gunsRemoved++;
            }
        }
        // Only the Superman tab is rearranged; other tabs just lose the guns.
        if (e.getTab() != BriviLia.SUPERMAN_TAB.get()) {
            return;
        }
        // Grid first (deterministic layout), everything else appended after it.
        List<ItemStack> grid = grid();
        List<ItemStack> others = new ArrayList<>();
        List<CreativeModeTab.TabVisibility> otherVis = new ArrayList<>();
        // Spacers and grid items are left out because the grid re-adds them. Visibility is kept in
        // a parallel list at the same index.
        for (var entry : e.getEntries()) {
            ItemStack k = entry.getKey();
            if (!isSpacer(k) && !inGrid(grid, k)) {
                others.add(k);
                otherVis.add(entry.getValue());
            }
        }
        // A fresh snapshot, taken after the gun removal, so every remaining entry is cleared.
        keys.clear();
        for (var entry : e.getEntries()) {
            keys.add(entry.getKey());
        }
        for (ItemStack k : keys) {
            e.getEntries().remove(k);
        }
        int spacers = 0;
        // Entries come back in insertion order. Spacers use PARENT_TAB_ONLY, so they never show in
        // search.
        for (ItemStack g : grid) {
            boolean sp = isSpacer(g);
            e.getEntries().put(g, sp ? CreativeModeTab.TabVisibility.PARENT_TAB_ONLY
                    : CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            spacers += sp ? 1 : 0;
        }
        for (int i = 0; i < others.size(); i++) {
            e.getEntries().put(others.get(i), otherVis.get(i));
        }
        // With 4 styles this is 20.
        lastSpacers = spacers;
        lastOthers = others.size();
    }

    private static boolean inGrid(List<ItemStack> grid, ItemStack k) {
        for (ItemStack g : grid) {
            // Matches by Item alone, so a tagged variant of a grid item is also left out of
            // others.
            if (!isSpacer(g) && g.m_41720_() == k.m_41720_()) {
                return true;
            }
        }
        return false;
    }
}
