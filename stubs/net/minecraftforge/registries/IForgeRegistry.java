// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry, written for this mod from its callers; not the real class.
package net.minecraftforge.registries;

import java.util.Collection;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A game registry seen through Forge's names. */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    /** The id of a registered value, or null. */
    ResourceLocation getKey(V value);

    /** The value under an id, or null. */
    V getValue(ResourceLocation key);

    Collection<V> getValues();
}
