// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton, written for this mod from its callers; not the real class.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.network.chat.Component;

/** A button that steps through a list of values; its label reads "caption: value". */
public class CycleButton<T> extends AbstractButton {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onValueChange;
    private int index;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, int index,
                        Function<T, Component> toText, OnValueChange<T> onValueChange) {
        super(x, y, width, height, label(caption, toText.apply(values.get(index))));
        this.caption = caption;
        this.values = values;
        this.index = index;
        this.toText = toText;
        this.onValueChange = onValueChange;
    }

    private static Component label(Component caption, Component value) {
        return Component.m_237113_(caption.getString() + ": " + value.getString());
    }

    /** onOffBuilder(initial): ON / OFF */
    public static Builder<Boolean> m_168916_(boolean initial) {
        // This stub labels the two values with the literal words ON and OFF, where the game uses
        // its translated on and off option texts.
        return new Builder<Boolean>(v -> Component.m_237113_(v ? "ON" : "OFF"))
                .m_232502_(List.of(Boolean.TRUE, Boolean.FALSE)).m_168948_(initial);
    }

    /** builder(valueToText) */
    public static <T> Builder<T> m_168894_(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    @Override
    public void m_5691_() {
        // This stub always steps forward one value, wrapping at the end, where the game's
        // CycleButton steps back one while Shift is held.
        index = (index + 1) % values.size();
        T value = values.get(index);
        m_93666_(label(caption, toText.apply(value)));
        onValueChange.m_168965_(this, value);
    }

    public interface OnValueChange<T> {
        void m_168965_(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private List<T> values = List.of();
        private T initial;

        public Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        /** withValues */
        public Builder<T> m_232502_(Collection<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        /** withInitialValue */
        public Builder<T> m_168948_(T initial) {
            this.initial = initial;
            return this;
        }

        /** create(x, y, width, height, caption, onValueChange) */
        public CycleButton<T> m_168936_(int x, int y, int width, int height, Component caption, OnValueChange<T> onValueChange) {
            int index = Math.max(0, values.indexOf(initial));
            return new CycleButton<>(x, y, width, height, caption, values, index, toText, onValueChange);
        }
    }
}
