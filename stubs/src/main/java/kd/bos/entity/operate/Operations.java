// Stand-in for the host platform: the operations of an entity, by type; null where the entity
// has none of that type.
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {

    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    private Map<String, Object> ofType(String type) {
        return operations.stream().filter(op -> type.equals(op.get("type"))).findFirst().orElse(null);
    }

    public Map<String, Object> getSave() {
        return ofType("save");
    }

    public Map<String, Object> getDelete() {
        return ofType("delete");
    }

    public Map<String, Object> getSubmit() {
        return ofType("submit");
    }

    public Map<String, Object> getUnSubmit() {
        return ofType("unsubmit");
    }

    public Map<String, Object> getAudit() {
        return ofType("audit");
    }

    public Map<String, Object> getUnAudit() {
        return ofType("unaudit");
    }
}
