// Stand-in for the host platform: turns data entities into maps and back. Entries become lists
// of maps, base data the map of its plain fields, a multi-language text a map of language to
// text. Reading a map back takes base data by the id in its map.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class DcJsonSerializer {

    private final DynamicObjectSerializationBinder binder;

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
        this.binder = binder;
    }

    public Map<String, Object> serializeToMap(Object dataEntity, Object option) {
        return toMap((DynamicObject) dataEntity, binder.getType(), true);
    }

    private Map<String, Object> toMap(DynamicObject o, DynamicObjectType type, boolean deep) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean rows = p instanceof DynamicCollectionProperty;
            if (!o.containsProperty(p.getName()) || binder.isOnlyDbProperty() && !rows && p.getAlias() == null
                    || !deep && (rows || p instanceof BasedataProp)) {
                continue;
            }
            Object v = o.get(p.getName());
            if (rows) {
                List<Map<String, Object>> list = new ArrayList<>();
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                ((DynamicObjectCollection) v).forEach(row -> list.add(toMap(row, itemType, true)));
                v = list;
            } else if (v instanceof DynamicObject) {
                v = toMap((DynamicObject) v, ((DynamicObject) v).getDynamicObjectType(), false);
            } else if (v instanceof Map) {
                v = new LinkedHashMap<>((Map<?, ?>) v);
            }
            boolean isDefault = v == null || v instanceof List && ((List<?>) v).isEmpty() || v instanceof Map && ((Map<?, ?>) v).isEmpty()
                    || !rows && v.equals(((DynamicProperty) p).getDefaultValue(null));
            if (binder.isSerializeDefaultValue() || !isDefault) {
                map.put(p.getName(), v);
            }
        }
        return map;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        return fromMap(map, binder.getType());
    }

    private DynamicObject fromMap(Map<String, Object> map, DynamicObjectType type) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                for (Object row : e.getValue() == null ? new ArrayList<>() : (List<?>) e.getValue()) {
                    o.getDynamicObjectCollection(p.getName()).add(fromMap((Map<String, Object>) row, itemType));
                }
            } else if (p != null) {
                o.set(p, e.getValue());
            }
        }
        return o;
    }
}
