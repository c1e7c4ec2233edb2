// Stand-in for the host platform: a data entity of a dynamic type. Property names ignore case;
// "a.b" follows a base-data reference (or a language of a multi-language text); "x_id" is the id
// of base data x; "seq" of an entry row is its 1-based position.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.OrmEngine;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<IDataEntityProperty, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;
    private DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            stored(p);
        }
    }

    private Object stored(IDataEntityProperty p) {
        if (!values.containsKey(p)) {
            values.put(p, ((DynamicProperty) p).getDefaultValue(this));
        }
        return values.get(p);
    }

    void setOwner(DynamicObjectCollection owner, Object parent) {
        this.owner = owner;
        this.parent = parent;
    }

    public Object get(IDataEntityProperty p) {
        if (owner != null && "seq".equalsIgnoreCase(p.getName())) {
            int index = owner.indexOf(this);
            if (index >= 0) {
                return index + 1;
            }
        }
        Object stored = stored(p);
        Object value = ((DynamicProperty) p).resolve(stored);
        if (value != stored) {
            values.put(p, value);
        }
        return value;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return get(p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head instanceof Map ? ((Map<?, ?>) head).get(rest) : null;
        }
        BasedataProp ref = idProperty(name);
        if (ref != null) {
            return ref.idOf(stored(ref));
        }
        throw noProperty(name);
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            p = idProperty(name);
        }
        if (p != null) {
            set(p, value);
            return;
        }
        int dot = name.lastIndexOf('.');
        Object head = dot > 0 ? get(name.substring(0, dot)) : null;
        if (!(head instanceof DynamicObject)) {
            throw noProperty(name);
        }
        ((DynamicObject) head).set(name.substring(dot + 1), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) stored(p);
            if (value != rows) {
                List<DynamicObject> copy = value == null ? new ArrayList<>() : new ArrayList<>((Collection<DynamicObject>) value);
                rows.clear();
                copy.forEach(r -> rows.add(r.parent == null || r.parent == this ? r : OrmEngine.copyRow(r, rows.getDynamicObjectType())));
            }
            return;
        }
        values.put(p, ((DynamicProperty) p).convert(value));
    }

    private BasedataProp idProperty(String name) {
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
            if (p instanceof BasedataProp) {
                return (BasedataProp) p;
            }
        }
        return null;
    }

    private KDException noProperty(String name) {
        return new KDException(String.format("Entity %s has no property %s.", type.getName(), name));
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    public int getInt(String name) {
        return DynamicProperty.toInt(get(name));
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The header of an entry row, or null. */
    public Object getParent() {
        return parent;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }
}
