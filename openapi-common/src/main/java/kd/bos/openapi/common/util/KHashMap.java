/*
 * HashMap whose set returns the map itself, so several entries can be added in one expression.
 */
package kd.bos.openapi.common.util;

import java.util.HashMap;

/**
 * 可链式添加的HashMap
 */
public class KHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = -2425137092618543421L;

    public KHashMap(int initialCapacity) {
        super(initialCapacity);
    }

    public KHashMap<K, V> set(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * 原始类型，便于链式 set 后赋给任意键值类型
     */
    @SuppressWarnings("rawtypes")
    public static KHashMap create() {
        // Initial capacity 16; each call returns a new map.
        return new KHashMap<>(16);
    }
}
