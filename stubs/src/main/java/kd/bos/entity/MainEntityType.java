// Stand-in for the host platform: the type of a bill or base-data entity, with its operations.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public static final MainEntityType Empty = new MainEntityType("");

    private final List<Map<String, Object>> operations = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The operations: maps with "key", "type" and "name" (a map of language to text). */
    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    /** The route of the entity's database: every entity is in the one database (route "sys"). */
    public String getDBRouteKey() {
        return "sys";
    }
}
