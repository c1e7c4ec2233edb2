// Stand-in for the host platform: the privacy centre masks the fields that have a masking rule,
// keeping the first and last character.
package kd.bos.servicehelper.privacy;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PrivacyCenterServiceHelper {

    private static final Set<String> RULES = ConcurrentHashMap.newKeySet();

    public static void addRule(String entityNumber, String fieldName) {
        RULES.add(entityNumber + "." + fieldName);
    }

    public static Object getDesensitizeValue(String entityNumber, String fieldName, String lang, String scene,
                                             Object params, Object value) {
        if (value == null || !RULES.contains(entityNumber + "." + fieldName)) {
            return value;
        }
        String text = String.valueOf(value);
        if (text.length() <= 2) {
            return "**";
        }
        return text.charAt(0) + "*".repeat(text.length() - 2) + text.charAt(text.length() - 1);
    }
}
