// Stand-in for the host platform: raw SQL on the one H2 database, the same tables the ORM
// writes. Parameters fill the '?' marks in order. Failures become KDException.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.impl.H2Store;

public class DB {

    private static List<Object> values(SqlParameter[] params) {
        List<Object> values = new ArrayList<>();
        Arrays.stream(params == null ? new SqlParameter[0] : params).forEach(p -> values.add(p.getValue()));
        return values;
    }

    private static List<Object> values(Object[] params) {
        return params == null ? new ArrayList<>() : Arrays.asList(params);
    }

    private static <T> T query(String sql, List<Object> params, ResultSetHandler<T> handler) {
        return H2Store.run(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                H2Store.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    /**
     * The route argument is ignored in this stub, so every query runs on the one H2 database,
     * unlike the platform's DB, which runs the SQL on the database that the route selects.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(sql, new ArrayList<>(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return query(sql, values(params), handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(sql, values(params), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Map<String, Object>> rows = H2Store.run(c -> H2Store.rows(c, sql, values(params)));
        return new DataSet(rows);
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        H2Store.run(c -> H2Store.update(c, sql, values(params)));
        return true;
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    /** The columns of a table and their H2 types. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        List<FieldInfo> fields = new ArrayList<>();
        String sql = "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION";
        for (Map<String, Object> row : H2Store.run(c -> H2Store.rows(c, sql, List.of(table)))) {
            fields.add(new FieldInfo((String) row.get("COLUMN_NAME"), (String) row.get("DATA_TYPE")));
        }
        return fields;
    }
}
