// Stand-in for the host platform: the configuration centre. Settings are system properties; set
// changes a setting and tells the observers of that key.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ConfigurationUtil {

    private static final Map<String, List<BiConsumer<String, String>>> OBSERVERS = new ConcurrentHashMap<>();

    public static void observeChange(String key, BiConsumer<String, String> observer) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        OBSERVERS.getOrDefault(key, List.of()).forEach(observer -> observer.accept(key, value));
    }
}
