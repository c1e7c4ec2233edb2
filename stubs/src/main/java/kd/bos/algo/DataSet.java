// Stand-in for the host platform: the rows of a query, read one after another.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();
    private Iterator<Row> cursor;

    public DataSet(List<Map<String, Object>> rows) {
        rows.forEach(values -> this.rows.add(new Row(values)));
    }

    public DataSet(DynamicObjectCollection objects) {
        for (DynamicObject o : objects) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                values.put(p.getName(), o.get(p));
            }
            rows.add(new Row(values));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        if (cursor == null) {
            cursor = rows.iterator();
        }
        return cursor;
    }

    public boolean hasNext() {
        return iterator().hasNext();
    }

    public Row next() {
        return iterator().next();
    }

    @Override
    public void close() {
        rows.clear();
        cursor = null;
    }
}
