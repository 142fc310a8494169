// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries, written for this mod from its callers; not the real class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** Forge's views of the game's built-in registries (the same id→object maps). */
public class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = new View<>(BuiltInRegistries.ITEM);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new View<>(BuiltInRegistries.ENTITY_TYPE);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = new View<>(BuiltInRegistries.MOB_EFFECT);

    private static final class View<V> implements IForgeRegistry<V> {
        private final Registry<V> registry;

        View(Registry<V> registry) {
            this.registry = registry;
        }

        @Override
        @SuppressWarnings("unchecked")
        public ResourceKey<Registry<V>> getRegistryKey() {
            return (ResourceKey<Registry<V>>) registry.m_123023_();
        }

        @Override
        public ResourceLocation getKey(V value) {
            return registry.m_7981_(value);
        }

        @Override
        public V getValue(ResourceLocation key) {
            return registry.m_7745_(key);
        }

        @Override
        public Collection<V> getValues() {
            // This stub copies the values into a new unmodifiable list on every call, a snapshot
            // of that moment, whereas Forge's registry returns an unmodifiable view over its own
            // values.
            List<V> out = new ArrayList<>();
            registry.forEach(out::add);
            return Collections.unmodifiableList(out);
        }
    }
}
