// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, written for this mod from its callers; not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * A creative tab: the generator of its items. Whoever builds the contents runs
 * {@link #generator()} into an output (Forge's BuildCreativeModeTabContentsEvent is one), then
 * stores the result with {@link #setDisplayItems}.
 */
public class CreativeModeTab {
    private final Component title;
    private final DisplayItemsGenerator generator;
    private List<ItemStack> displayItems = new ArrayList<>();

    CreativeModeTab(Component title, DisplayItemsGenerator generator) {
        this.title = title;
        this.generator = generator;
    }

    /** The title the creative inventory shows. */
    public Component title() {
        return title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public DisplayItemsGenerator generator() {
        return generator;
    }

    public void setDisplayItems(Collection<ItemStack> parentTab) {
        this.displayItems = new ArrayList<>(parentTab);
    }

    public Collection<ItemStack> m_261235_() {
        return displayItems;
    }

    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    /** What the generator is told (the viewer may use operator items or not). */
    public record ItemDisplayParameters(boolean hasPermissions) {
    }

    public interface Output {
        void m_246267_(ItemStack stack, TabVisibility visibility);

        default void m_246342_(ItemStack stack) {
            m_246267_(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    /** The icon is not kept: the creative inventory draws a tab's button with its title. */
    public static class Builder {
        private Component title = Component.m_237119_();
        private DisplayItemsGenerator generator = (p, o) -> { };

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(title, generator);
        }
    }
}
