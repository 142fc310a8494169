// Stand-in for Forge's net.minecraftforge.event.BuildCreativeModeTabContentsEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.eventbus.api.Event;

/**
 * Mod-bus event, once per creative tab: the tab's entries (stack to visibility), already holding
 * what the tab's own display generator put in; listeners add, remove and reorder them.
 */
public class BuildCreativeModeTabContentsEvent extends Event implements CreativeModeTab.Output {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries;

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey,
            MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries) {
        this.tab = tab;
        this.tabKey = tabKey;
        this.entries = entries;
    }

    /** The map creative tabs use: stacks are the same entry when item and tag are equal. */
    public static MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> newEntries() {
        return new MutableHashedLinkedMap<>(
                s -> Objects.hash(s.m_41720_(), s.m_41783_()),
                (a, b) -> a.m_41720_() == b.m_41720_() && Objects.equals(a.m_41783_(), b.m_41783_()));
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> getEntries() {
        return entries;
    }

    /** Output.accept(stack, visibility): adds at the end; a stack already listed is an error, as in vanilla. */
    @Override
    public void m_246267_(ItemStack stack, CreativeModeTab.TabVisibility visibility) {
        if (entries.contains(stack)) {
            throw new IllegalStateException("Accidentally adding the same item stack twice " + stack + " to a creative tab");
        }
        entries.put(stack, visibility);
    }

    public void accept(Supplier<? extends ItemLike> item) {
        m_246342_(new ItemStack(item.get()));
    }
}
