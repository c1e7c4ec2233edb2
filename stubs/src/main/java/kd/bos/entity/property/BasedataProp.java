// Stand-in for the host platform: a base-data field. The column holds the id of the referenced data, which is read when the field is first read; setting an id (or a map with the id) refers to that data.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp() {
        super(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    private DynamicProperty refKey() {
        return getDynamicComplexPropertyType().getPrimaryKey();
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        DynamicProperty key = refKey();
        if (v instanceof Map) {
            v = ((Map<?, ?>) v).entrySet().stream().filter(e -> key.getName().equalsIgnoreCase(String.valueOf(e.getKey())))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        Object id = key.convert(v);
        return id == null || id.equals(key.getDefaultValue(null)) ? null : new Ref(id);
    }

    @Override
    public Object resolve(Object stored) {
        return stored instanceof Ref ? BusinessDataServiceHelper.loadSingle(((Ref) stored).id, baseEntityId) : stored;
    }

    /** The id of what is stored, without reading it. */
    public Object idOf(Object stored) {
        if (stored instanceof Ref) {
            return ((Ref) stored).id;
        }
        return stored == null ? refKey().getDefaultValue(null) : ((DynamicObject) stored).getPkValue();
    }

    private static final class Ref {

        private final Object id;

        private Ref(Object id) {
            this.id = id;
        }
    }
}
