// Stand-in for the Paper server API, written from what this plug-in calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(Objects.requireNonNull(key, "key"), type.getComplexType().cast(Objects.requireNonNull(value, "value")));
    }

    /** The value, or null when the key is missing or holds another type. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }

    /** Copies every entry into other; existing keys there are kept unless replace is set. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            if (replace) other.values.put(e.getKey(), e.getValue());
            else other.values.putIfAbsent(e.getKey(), e.getValue());
        }
    }
}
