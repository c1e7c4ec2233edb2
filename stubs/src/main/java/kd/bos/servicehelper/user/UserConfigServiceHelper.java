// Stand-in for the host platform: per-user settings, kept in this process.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserConfigServiceHelper {

    private static final Map<List<Object>, String> SETTINGS = new ConcurrentHashMap<>();

    public static void setSetting(long userId, String key, String value) {
        SETTINGS.put(List.of(userId, key), value);
    }
}
