/*
 * A map that holds its values through soft references, so the garbage collector can reclaim them
 * under memory pressure. Entries whose values were collected then disappear. A second map points
 * from each reference back to its key. When a cleared reference shows up on the reference queue,
 * its mapping can then be found and dropped. Every public operation except clear drains the queue
 * first.
 */
package se.bratato.ui;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 *
 * A map that associates its keys with the <i>values</i> of its entries in
 * a soft-reference-like manner.
 *
 */
public class SoftReferenceMap<K, V> extends AbstractMap<K, V> implements Serializable {

    private final Map<K, SoftReference<V>> softValues = new HashMap<>();
    /**
     * This reverse index must always hold exactly the references currently stored in softValues.
     * Otherwise, draining the queue could remove the wrong key or none at all.
     */
    private final Map<SoftReference<V>, K> keysByReference = new HashMap<>();
    private final ReferenceQueue<V> refQueue = new ReferenceQueue<>();

    public V get(Object key) {
        expungeStaleEntries();
        V value = null;

        // A value can be cleared before its reference is queued, so a null from the reference is
        // also treated as a removed mapping.
        SoftReference<V> valueReference = (SoftReference<V>) softValues.get(key);
        if (valueReference != null) {
            value = valueReference.get();
            if (value == null) {
                softValues.remove(key);
                keysByReference.remove(valueReference);
            }
        }

        return value;
    }

    private void expungeStaleEntries() {
        Reference<? extends V> valueReference;
        while ((valueReference = refQueue.poll()) != null) {
            K key = keysByReference.remove(valueReference);
            softValues.remove(key);
        }
    }

    public V put(K key, V value) {
        expungeStaleEntries();
        SoftReference<V> valueReference = new SoftReference<>(value, refQueue);
        // The new reference is registered before the swap. The old one is then unregistered, so a
        // later queue poll for it maps to no key.
        keysByReference.put(valueReference, key);
        SoftReference<V> oldValueReference = softValues.put(key, valueReference);
        V oldValue = null;
        if (oldValueReference != null) {
            keysByReference.remove(oldValueReference);
            // The old value may already be collected, in which case null is returned just as for
            // an absent key.
            oldValue = oldValueReference.get();
        }

        return oldValue;
    }

    public V remove(Object key) {
        expungeStaleEntries();
        SoftReference<V> oldValueReference = softValues.remove(key);
        if (oldValueReference != null) keysByReference.remove(oldValueReference);
        return oldValueReference == null ? null : oldValueReference.get();
    }

    /**
     * The queue is not drained here. References queued afterwards find no key in the reverse
     * index.
     */
    public void clear() {
        softValues.clear();
        keysByReference.clear();
    }

    public int size() {
        expungeStaleEntries();
        // The count may still include values that have been cleared but not yet queued.
        return softValues.size();
    }

    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        // A snapshot set is returned. Removing from it does not change the map, but setValue on an
        // entry writes through.
        Set<Entry<K, V>> result = new LinkedHashSet<>();
        for (final Entry<K, SoftReference<V>> entry : softValues.entrySet()) {
            final SoftReference<V> valueReference = entry.getValue();
            final V value = valueReference.get();
            // Mappings whose value is already gone are skipped. Each kept entry holds a strong
            // reference to its value for as long as the entry is held.
            if (value == null) continue;
            result.add(new Entry<K, V>() {
                public K getKey() {
                    return entry.getKey();
                }

                public V getValue() {
                    return value;
                }

                public V setValue(V newValue) {
                    SoftReference<V> newReference = new SoftReference<>(newValue, refQueue);
                    // The HashMap entry is updated in place. The reference it replaces is swapped
                    // out of the reverse index for the new one.
                    keysByReference.remove(entry.setValue(newReference));
                    keysByReference.put(newReference, entry.getKey());
                    // Returns the value from when the snapshot was taken, which is not necessarily
                    // the current one.
                    return value;
                }
            });
        }
        return result;
    }
}
