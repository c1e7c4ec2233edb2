// Stand-in for the host platform: the one in-memory H2 database behind DB and the ORM helpers.
// When first used it makes the tables of every entity described on the classpath and saves their
// seed records (data/<number>.json). Unquoted names ignore case, as in the product's SQL.
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.jdbcx.JdbcConnectionPool;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;

public final class H2Store {

    private static JdbcConnectionPool pool;
    private static volatile boolean ready;

    private H2Store() {
    }

    public interface Work<T> {
        T run(Connection c) throws Exception;
    }

    /** Runs the work in one transaction; a checked failure becomes a KDException. */
    public static <T> T run(Work<T> work) {
        try (Connection c = getConnection()) {
            c.setAutoCommit(false);
            try {
                T result = work.run(c);
                c.commit();
                return result;
            } catch (Exception e) {
                c.rollback();
                throw e;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static Connection getConnection() throws SQLException {
        if (!ready) {
            start();
        }
        return pool.getConnection();
    }

    private static synchronized void start() {
        if (pool != null) {
            return;
        }
        pool = JdbcConnectionPool.create("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1", "sa", "");
        pool.setMaxConnections(64);
        EntityMetadataCache.getAllNumbers().forEach(EntityMetadataCache::getDataEntityType);
        ready = true;
    }

    /** Makes the missing tables and columns of an entity and its entries, then saves its seed records. */
    public static void prepare(MainEntityType type) {
        try (Connection c = getConnection(); Statement s = c.createStatement()) {
            createTables(s, type, null);
        } catch (SQLException e) {
            throw new KDException("Cannot make the tables of " + type.getName(), e);
        }
        JSONArray records = (JSONArray) EntityMetadataCache.readJson("data/" + type.getName() + ".json");
        if (records != null) {
            DcJsonSerializer json = new DcJsonSerializer(new DynamicObjectSerializationBinder(type));
            OrmEngine.save(records.stream().map(r -> (DynamicObject) json.deserializeFromMap((Map<String, Object>) r, null))
                    .toArray(DynamicObject[]::new));
        }
    }

    private static void createTables(Statement s, DynamicObjectType type, String foreignKeyType) throws SQLException {
        String table = type.getAlias();
        String pkType = sqlType(type.getPrimaryKey());
        s.execute(String.format("CREATE TABLE IF NOT EXISTS %s (%s %s PRIMARY KEY)", table, type.getPrimaryKey().getAlias(), pkType));
        if (foreignKeyType != null) {
            s.execute(String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s", table, ((EntryType) type).getForeignKey(), foreignKeyType));
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                createTables(s, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), pkType);
            } else if (p != type.getPrimaryKey()) {
                s.execute(String.format("ALTER TABLE %s ADD COLUMN IF NOT EXISTS %s %s", table, p.getAlias(), sqlType((DynamicProperty) p)));
            }
        }
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return sqlType(((BasedataProp) p).getDynamicComplexPropertyType().getPrimaryKey());
        }
        Class<?> t = p.getPropertyType();
        if (t == Long.class) {
            return "BIGINT";
        } else if (t == Integer.class) {
            return "INT";
        } else if (t == java.math.BigDecimal.class) {
            return "DECIMAL(23,10)";
        } else if (t == Boolean.class) {
            return "CHAR(1)";
        } else if (t == java.util.Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR";
    }

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /** The rows of a query, each a map from column name (ignoring case) to value. */
    public static List<Map<String, Object>> rows(Connection c, String sql, List<?> params) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    public static int update(Connection c, String sql, List<?> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }
}
