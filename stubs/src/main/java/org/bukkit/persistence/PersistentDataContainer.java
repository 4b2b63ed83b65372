// Stand-in for the Paper API: custom values kept on an item, entity or chunk under namespaced keys.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements PersistentDataAdapterContext, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("Key, type and value are required");
        }
        // The converted value is kept as the object itself, whereas the server writes it into NBT
        // tags, so a mutable primitive from a custom type stays shared with the caller here.
        values.put(key, type.toPrimitive(value, this));
    }

    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        return stored != null && type.getPrimitiveType().isInstance(stored);
    }

    public synchronized boolean has(NamespacedKey key) {
        return values.containsKey(key);
    }

    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object stored = values.get(key);
        if (stored == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(stored)) {
            throw new IllegalArgumentException("The value under " + key + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(stored), this);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value == null ? defaultValue : value;
    }

    public synchronized void remove(NamespacedKey key) {
        values.remove(key);
    }

    public synchronized Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    /** A copy with the same values (stand-in helper for item copies). */
    public synchronized PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public PersistentDataContainer newPersistentDataContainer() {
        return new PersistentDataContainer();
    }

    @Override
    public synchronized boolean equals(Object other) {
        return other instanceof PersistentDataContainer that && values.equals(that.snapshot());
    }

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }
}
