// Stand-in for the host platform: the model of a form, in memory for the life of the view.
// setValue converts the value to the field's type and fires propertyChanged to the plug-ins
// (not for an unchanged value, not between beginInit and endInit); a text field set to null
// holds "". New entry rows get an id at once, become the entry's current row and fire
// afterAddRow (a row given from another entity is copied by field name); deleted rows fire
// afterDeleteRow. updateCache has nothing to do here. The rows of a multi-select base-data field
// are read as an entry.
package kd.bos.mvc.base;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel implements IDataModel {

    private final MainEntityType type;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject data;
    private boolean dataChanged;
    private int init;

    public BaseModel(MainEntityType type, List<IFormPlugin> plugins) {
        this.type = type;
        this.plugins = plugins;
        this.data = new DynamicObject(type);
    }

    private void fire(Consumer<IFormPlugin> event) {
        if (init == 0) {
            new ArrayList<>(plugins).forEach(event);
        }
    }

    public void createNewData() {
        setDataEntity(new DynamicObject(type));
    }

    public void load(Object pk) {
        DynamicObject found = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (found == null) {
            throw new KDException(String.format("%s %s does not exist.", type.getName(), pk));
        }
        setDataEntity(found);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** The property of a key: of the header, else of an entry (of an entry first when entryFirst). */
    private static DynamicProperty find(DynamicObjectType t, String key, boolean entryFirst) {
        DynamicProperty p = entryFirst ? null : t.getProperty(key);
        for (int i = 0; p == null && i < t.getProperties().size(); i++) {
            if (t.getProperties().get(i) instanceof EntryProp) {
                p = find(((EntryProp) t.getProperties().get(i)).getDynamicCollectionItemPropertyType(), key, false);
            }
        }
        return p == null ? t.getProperty(key) : p;
    }

    private static DynamicProperty find(DynamicObjectType t, String key) {
        return find(t, key, false);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return find(type, key);
    }

    private DynamicProperty property(String key) {
        DynamicProperty p = find(type, key);
        if (p == null) {
            throw new KDException(String.format("Entity %s has no property %s.", type.getName(), key));
        }
        return p;
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(DynamicProperty p) {
        IDataEntityType owner = p.getParent();
        return owner == null || owner == type ? null : owner.getName();
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = find(type, entryKey);
        if (!(p instanceof EntryProp)) {
            throw new KDException(String.format("Entity %s has no entry %s.", type.getName(), entryKey));
        }
        return (EntryProp) p;
    }

    @Override
    public Object getValue(String key) {
        DynamicProperty p = find(type, key);
        return p == null || entryOf(p) == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entryOf(p)));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicProperty p = find(type, key, row >= 0);
        if (p == null || entryOf(p) == null) {
            return data.get(key);
        }
        DynamicObject r = getEntryRowEntity(entryOf(p), row);
        return r == null ? null : r.get(p);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = property(key);
        setValue(key, value, entryOf(p) == null ? -1 : getEntryCurrentRowIndex(entryOf(p)));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty found = find(type, key, row >= 0);
        DynamicProperty p = found == null ? property(key) : found;
        DynamicObject target = entryOf(p) == null ? data : getEntryRowEntity(entryOf(p), row);
        if (target == null) {
            throw new KDException(String.format("Entry %s has no row %s.", entryOf(p), row));
        }
        if (value == null && p.getPropertyType() == String.class) {
            value = "";
        }
        Object old = target.get(p);
        if (same(p, old, value)) {
            return;
        }
        if (p instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
            value = mulRows((MulBasedataProp) p, value, target);
        }
        target.set(p, value);
        dataChanged = true;
        ChangeData change = new ChangeData(entryOf(p) == null ? -1 : row, target, old, target.get(p));
        fire(plugin -> plugin.propertyChanged(new PropertyChangedArgs(p, new ChangeData[] {change})));
    }

    private static List<Object> ids(Object v) {
        List<Object> ids = new ArrayList<>();
        Collection<?> items = v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v)
                : v == null ? List.of() : List.of(v);
        for (Object item : items) {
            Object id = item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                    ? ((DynamicObject) item).get("fbasedataid_id") : item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    private static DynamicObjectCollection mulRows(MulBasedataProp p, Object value, DynamicObject owner) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), owner);
        ids(value).forEach(id -> rows.addNew().set("fbasedataid", id));
        return rows;
    }

    private static boolean same(DynamicProperty p, Object old, Object value) {
        if (p instanceof MulBasedataProp) {
            return ids(old).equals(ids(value));
        }
        Object v = p instanceof BasedataProp ? ((BasedataProp) p).idOf(p.convert(value)) : p.convert(value);
        Object o = p instanceof BasedataProp ? ((BasedataProp) p).idOf(old) : old;
        if (o instanceof BigDecimal && v instanceof BigDecimal) {
            return ((BigDecimal) o).compareTo((BigDecimal) v) == 0;
        } else if (o instanceof Date && v instanceof Date) {
            return ((Date) o).getTime() == ((Date) v).getTime();
        } else if (o instanceof ILocaleString && v instanceof ILocaleString) {
            return Objects.equals(((ILocaleString) o).getLocaleValue(), ((ILocaleString) v).getLocaleValue());
        }
        return Objects.equals(o, v);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (find(type, entryKey) instanceof MulBasedataProp) {
            return (DynamicObjectCollection) getValue(entryKey);
        }
        EntryProp p = entryProp(entryKey);
        String parent = entryOf(p);
        if (parent == null) {
            return data.getDynamicObjectCollection(p.getName());
        }
        DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return row == null ? new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType(), null) : row.getDynamicObjectCollection(p.getName());
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryRowCount(entryKey);
        return Math.min(currentRows.getOrDefault(entryKey.toLowerCase(), 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(), row);
    }

    /** The row at the entry's current row index, or null. */
    public DynamicObject getEntryCurrentRow(String entryKey) {
        return getEntryRowEntity(entryKey, getEntryCurrentRowIndex(entryKey));
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return addRows(entryKey, -1, row == null ? null : List.of(row), 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return addRows(entryKey, row, null, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        return addRows(entryKey, -1, null, count);
    }

    private int[] addRows(String entryKey, int at, List<DynamicObject> given, int count) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int start = at < 0 || at > rows.size() ? rows.size() : at;
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = given == null ? new DynamicObject(rows.getDynamicObjectType()) : given.get(i);
            if (row.getDynamicObjectType() != rows.getDynamicObjectType()) {
                // a row of another entity: its values of the same names are copied into a new row
                DynamicObject from = row;
                row = new DynamicObject(rows.getDynamicObjectType());
                for (IDataEntityProperty f : rows.getDynamicObjectType().getProperties()) {
                    if (from.getDynamicObjectType().getProperty(f.getName()) != null && !"seq".equals(f.getName())) {
                        row.set(f.getName(), from.get(f.getName()));
                    }
                }
            }
            rows.add(start + i, row);
            indexes[i] = start + i;
            added[i] = new RowDataEntity(start + i, row);
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, indexes[count - 1]);
            dataChanged = true;
            fire(plugin -> plugin.afterAddRow(new AfterAddRowEventArgs(p, added)));
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        EntryProp p = entryProp(entryKey);
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).filter(r -> r >= 0 && r < entry.size()).distinct().sorted().toArray();
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        if (sorted.length > 0) {
            dataChanged = true;
            fire(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(p)));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void updateCache() {
    }

    /**
     * The rows argument is ignored in this stub, which keeps no page cache; in the platform this
     * call writes the given entry rows back into the form's cache.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
