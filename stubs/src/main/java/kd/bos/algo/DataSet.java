// Stand-in for the host platform: the rows of a query, read one after another.
package kd.bos.algo;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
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

    public DataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                values.put(md.getColumnLabel(i), rs.getObject(i));
            }
            rows.add(new Row(values));
        }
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
