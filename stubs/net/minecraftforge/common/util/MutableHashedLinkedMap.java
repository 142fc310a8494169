// Stand-in for Forge's net.minecraftforge.common.util.MutableHashedLinkedMap, written for this mod from its callers; not the real class.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

/**
 * An insertion-ordered map whose keys are compared by a given strategy (creative tab entries:
 * same item and same tag), with insertion after a given key.
 */
public class MutableHashedLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {
    private final List<Map.Entry<K, V>> entries = new ArrayList<>();
    private final ToIntFunction<K> hash;
    private final BiPredicate<K, K> same;

    public MutableHashedLinkedMap(ToIntFunction<K> hash, BiPredicate<K, K> same) {
        this.hash = hash;
        this.same = same;
    }

    private int indexOf(K key) {
        int h = hash.applyAsInt(key);
        for (int i = 0; i < entries.size(); i++) {
            K k = entries.get(i).getKey();
            if (hash.applyAsInt(k) == h && same.test(k, key)) return i;
        }
        return -1;
    }

    /** Adds at the end, or replaces the value of an existing key in place; returns the old value. */
    public V put(K key, V value) {
        int i = indexOf(key);
        if (i >= 0) return entries.get(i).setValue(value);
        entries.add(new java.util.AbstractMap.SimpleEntry<>(key, value));
        return null;
    }

    public boolean contains(K key) {
        return indexOf(key) >= 0;
    }

    public V remove(K key) {
        int i = indexOf(key);
        return i < 0 ? null : entries.remove(i).getValue();
    }

    /** Puts key right after {@code after}; at the end when {@code after} is absent. A key already present moves. */
    public V putAfter(K after, K key, V value) {
        V old = remove(key);
        int i = after == null ? -1 : indexOf(after);
        var e = new java.util.AbstractMap.SimpleEntry<>(key, value);
        if (i < 0) entries.add(e);
        else entries.add(i + 1, e);
        return old;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        return entries.iterator();
    }
}
