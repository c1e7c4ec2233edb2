/*
 * Immutable two-value holder. equals and hashCode come from Object, so two pairs with the same key
 * and value stay distinct in maps and sets.
 */
package kd.bos.openapi.common.util;

import java.io.Serializable;

/**
 * 键值对
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 3926364178120487453L;

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
