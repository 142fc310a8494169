// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData, written for this mod from its callers; not the real class.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import net.minecraft.world.entity.Entity;

/** An entity's synced values; a change tells the entity (onSyncedDataUpdated). */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Item<?>> items = new TreeMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** A new id for a value of clazz: one past the last id of the class or its nearest superclass with ids. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (LAST_ID.containsKey(c)) {
                id = LAST_ID.get(c) + 1;
                break;
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(clazz, id);
        return new EntityDataAccessor<>(id);
    }

    /** define(accessor, initial value). */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (items.containsKey(key.m_135015_())) throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_() + "!");
        items.put(key.m_135015_(), new Item<>(key, value));
    }

    /** get. */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        Item<?> item = items.get(key.m_135015_());
        if (item == null) throw new NullPointerException("Unknown data item " + key + " for " + entity);
        return (T) item.value;
    }

    /** set: a changed value tells the entity. */
    @SuppressWarnings("unchecked")
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        Item<T> item = (Item<T>) items.get(key.m_135015_());
        if (item == null) throw new NullPointerException("Unknown data item " + key + " for " + entity);
        if (!Objects.equals(item.value, value)) {
            item.value = value;
            entity.m_7350_(key);
        }
    }

    /** Takes every value from another entity's data (the client twin mirroring the server's entity). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignFrom(SynchedEntityData source) {
        for (Item<?> from : source.items.values()) {
            Item item = items.get(from.key.m_135015_());
            if (item != null && !Objects.equals(item.value, from.value)) {
                item.value = from.value;
                entity.m_7350_(item.key);
            }
        }
    }

    private static final class Item<T> {
        final EntityDataAccessor<T> key;
        T value;

        Item(EntityDataAccessor<T> key, T value) {
            this.key = key;
            this.value = value;
        }
    }
}
