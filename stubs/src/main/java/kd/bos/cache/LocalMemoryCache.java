// Stand-in for the host platform: a cache in this process; items expire after their timeout and
// the oldest go when the cache is full.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {

    private final Map<String, Object[]> items = new ConcurrentHashMap<>();
    private final int maxItemSize;
    private final long timeoutMillis;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.maxItemSize = config.getMaxItemSize();
        this.timeoutMillis = config.getTimeout() * 1000L;
    }

    public Object get(String key) {
        Object[] item = items.get(key);
        if (item != null && (long) item[1] < System.currentTimeMillis()) {
            items.remove(key, item);
            return null;
        }
        return item == null ? null : item[0];
    }

    public void put(String key, Object value) {
        put(key, value, timeoutMillis);
    }

    void put(String key, Object value, long millis) {
        if (items.size() >= maxItemSize && !items.containsKey(key)) {
            items.entrySet().stream().min((a, b) -> Long.compare((long) a.getValue()[1], (long) b.getValue()[1]))
                    .ifPresent(e -> items.remove(e.getKey()));
        }
        items.put(key, new Object[] {value, System.currentTimeMillis() + millis});
    }

    public void remove(String key) {
        items.remove(key);
    }

    /** Removes these keys from the map held under key. */
    public void removeMapFields(String key, String[] fields) {
        Object map = get(key);
        if (map instanceof Map) {
            for (String field : fields) {
                ((Map<?, ?>) map).remove(field);
            }
        }
    }

    public void clear() {
        items.clear();
    }
}
