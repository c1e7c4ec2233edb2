// Stand-in for the host platform: reads rows of a table for the data-set export, values as text.
package kd.bos.baserecordset.exportandimport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.orm.impl.H2Store;

public class BaseDataSetDao {

    /** Each row a map of the fields (ignoring case) to their text, dates as yyyy-MM-dd HH:mm:ss. */
    public static List<Object> getItemsByIds(DBRoute route, String tableName, List<String> fields, List<String> ids, String idField) {
        List<Object> items = new ArrayList<>();
        if (ids.isEmpty()) {
            return items;
        }
        String sql = String.format("SELECT %s FROM %s WHERE %s IN (%s)", String.join(",", fields), tableName, idField,
                String.join(",", Collections.nCopies(ids.size(), "?")));
        for (Map<String, Object> row : H2Store.run(c -> H2Store.rows(c, sql, ids))) {
            row.replaceAll((k, v) -> v == null ? null
                    : v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v.toString());
            items.add(row);
        }
        return items;
    }
}
