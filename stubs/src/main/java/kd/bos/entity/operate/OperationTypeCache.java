// Stand-in for the host platform: which operation types act on the data of an entity (not only
// on the screen).
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {

    private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "delete", "submit", "unsubmit", "audit",
            "unaudit", "enable", "disable", "donothing");

    public static boolean isEntityOperation(String type) {
        return type != null && ENTITY_OPERATIONS.contains(type);
    }
}
