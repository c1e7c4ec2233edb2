// Stand-in for the host platform: application caches by region, kept in this process.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new IAppCache() {

            private final Map<String, Object> items = new ConcurrentHashMap<>();

            @Override
            public void put(String key, Object value) {
                if (value == null) {
                    items.remove(key);
                } else {
                    items.put(key, value);
                }
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(items.get(key));
            }
        });
    }
}
