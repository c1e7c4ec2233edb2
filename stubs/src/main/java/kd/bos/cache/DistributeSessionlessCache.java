// Stand-in for the host platform: the cache shared by all servers, here one map in this process
// per region; values are kept by type and key with a timeout.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DistributeSessionlessCache {

    private final LocalMemoryCache items;

    DistributeSessionlessCache() {
        CacheConfigInfo config = new CacheConfigInfo();
        config.setMaxItemSize(Integer.MAX_VALUE);
        this.items = new LocalMemoryCache(config);
    }

    public Object get(String type, String key) {
        return items.get(type + '\u0001' + key);
    }

    public void put(String type, String key, Object value, int timeout, TimeUnit unit) {
        items.put(type + '\u0001' + key, value, unit.toMillis(timeout));
    }

    public void remove(String type, String key) {
        items.remove(type + '\u0001' + key);
    }

    public boolean isAvailable() {
        return true;
    }

    /** Adds one to the counter of key; a new counter lives for the given seconds. */
    public synchronized long inc(String key, int seconds) {
        AtomicLong count = (AtomicLong) items.get(key);
        if (count == null) {
            count = new AtomicLong();
            items.put(key, count, seconds * 1000L);
        }
        return count.incrementAndGet();
    }
}
