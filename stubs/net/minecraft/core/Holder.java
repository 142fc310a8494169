// Stand-in for Minecraft's net.minecraft.core.Holder, written for this mod from its callers; not the real class.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagData;

public interface Holder<T> {
    /** The value. */
    T m_203334_();

    /** The registry key, when the value is registered. */
    Optional<ResourceKey<T>> m_203543_();

    /** Whether the value is in the tag. */
    default boolean m_203656_(TagKey<T> tag) {
        return m_203543_().map(k -> TagData.contains(tag, k.m_135782_())).orElse(false);
    }

    /** Whether this is the entry with the given key. */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    /** The value (as Forge lets the mod call it). */
    default T get() {
        return m_203334_();
    }

    /** A holder of a value outside any registry. */
    static <T> Holder<T> m_205709_(T value) {
        return new Holder<T>() {
            @Override public T m_203334_() { return value; }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
        };
    }

    /** A registered entry: key and value. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() {
            return key;
        }

        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
