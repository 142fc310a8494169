// Stand-in for Minecraft's net.minecraft.core.Registry, written for this mod from its callers; not the real class.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** This registry's own key. */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** The id of a registered value, or null. */
    ResourceLocation m_7981_(T value);

    /** The value registered under the id, or null. */
    T m_7745_(ResourceLocation id);

    /** The entry for a key, if present. */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** The entry for a key; throws when absent. */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    /** Every registered id. */
    Set<ResourceLocation> m_6566_();

    /** Registers value under id in the registry and returns the value. */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(ResourceKey.m_135785_(registry.m_123023_(), id), value);
        return value;
    }
}
