// Stand-in for the host platform: the ORM over H2: reads, queries, saves and deletes the records
// of entities described by EntityMetadataCache. A save writes the header row and rewrites the
// rows of its entries; reading a record reads its entries, and its base data when first read.
// An empty base-data reference is stored as the empty id (0), as the host does.
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {

    private OrmEngine() {
    }

    /** The ids of the records that pass the filters, in the given order, at most top (top < 0: all). */
    public static List<Object> queryPrimaryKeys(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        Select s = new Select(type);
        String sql = "SELECT t0." + type.getPrimaryKey().getAlias() + " FROM ";
        String tail = s.where(filters) + s.orderBy(orderBy);
        List<Map<String, Object>> rows = H2Store.run(c -> H2Store.rows(c, sql + s.from + tail, s.params));
        LinkedHashSet<Object> pks = new LinkedHashSet<>();
        rows.forEach(r -> pks.add(r.values().iterator().next()));
        List<Object> list = new ArrayList<>(pks);
        return top >= 0 && top < list.size() ? list.subList(0, top) : list;
    }

    /** Flat rows of the selected fields (dotted paths allowed), named as selected. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Select s = new Select(EntityMetadataCache.getDataEntityType(entity));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        StringJoiner columns = new StringJoiner(", ");
        for (String field : fields.split(",")) {
            if (!field.trim().isEmpty()) {
                Column column = s.column(field.trim());
                columns.add(column.sql + " c" + rowType.getProperties().size());
                rowType.getProperties().add(new DynamicProperty(field.trim(), valueType(column.prop)));
            }
        }
        String tail = s.where(filters) + s.orderBy(orderBy) + (top >= 0 ? " LIMIT " + top : "");
        String sql = "SELECT " + columns + " FROM " + s.from + tail;
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        H2Store.run(c -> {
            for (Map<String, Object> r : H2Store.rows(c, sql, s.params)) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < rowType.getProperties().size(); i++) {
                    row.set(rowType.getProperties().get(i), r.get("c" + i));
                }
                result.add(row);
            }
            return null;
        });
        return result;
    }

    private static Class<?> valueType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getDynamicComplexPropertyType().getPrimaryKey().getPropertyType();
        }
        return p.getPropertyType() == ILocaleString.class ? String.class : p.getPropertyType();
    }

    /** The records of these ids, in the same order; missing ids are left out. */
    public static DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            Object key = type.getPrimaryKey().convert(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
            if (key != null) {
                keys.add(key);
            }
        }
        if (keys.isEmpty()) {
            return new DynamicObject[0];
        }
        Map<Object, DynamicObject> byPk = H2Store.run(c -> read(c, type, type.getPrimaryKey().getAlias(), keys, null));
        return keys.stream().map(byPk::get).filter(o -> o != null).distinct().toArray(DynamicObject[]::new);
    }

    private static Map<Object, DynamicObject> read(Connection c, DynamicObjectType type, String keyColumn, Collection<Object> keys,
            Map<Object, DynamicObject> parents) throws SQLException {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return byPk;
        }
        String order = type.getProperty("seq") == null ? type.getPrimaryKey().getAlias() : type.getProperty("seq").getAlias();
        String sql = String.format("SELECT * FROM %s WHERE %s IN (%s) ORDER BY %s", type.getAlias(), keyColumn,
                String.join(",", Collections.nCopies(keys.size(), "?")), order);
        for (Map<String, Object> r : H2Store.rows(c, sql, new ArrayList<>(keys))) {
            DynamicObject o = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty) && r.get(p.getAlias()) != null) {
                    o.set(p, r.get(p.getAlias()));
                }
            }
            byPk.put(o.getPkValue(), o);
            if (parents != null) {
                DynamicObject parent = parents.get(r.get(keyColumn));
                parent.getDynamicObjectCollection(type.getName()).add(o);
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType itemType = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                read(c, itemType, itemType.getForeignKey(), byPk.keySet(), byPk);
            }
        }
        return byPk;
    }

    public static void save(DynamicObject[] objects) {
        H2Store.run(c -> {
            for (DynamicObject o : objects) {
                DynamicObjectType type = o.getDynamicObjectType();
                Object pk = newPk(o);
                boolean exists = !H2Store.rows(c, String.format("SELECT 1 FROM %s WHERE %s = ?", type.getAlias(),
                        type.getPrimaryKey().getAlias()), List.of(pk)).isEmpty();
                write(c, o, exists, null, 0);
                deleteEntries(c, type, List.of(pk));
                writeEntries(c, o);
            }
            return null;
        });
    }

    private static Object newPk(DynamicObject o) {
        DynamicProperty key = o.getDynamicObjectType().getPrimaryKey();
        Object pk = o.getPkValue();
        if (pk == null || pk.equals(key.getDefaultValue(null))) {
            if (key.getPropertyType() != Long.class) {
                throw new KDException(String.format("A record of %s has no id.", o.getDynamicObjectType().getName()));
            }
            pk = ID.genLongId();
            o.set(key, pk);
        }
        return pk;
    }

    private static void write(Connection c, DynamicObject o, boolean update, Object parentPk, int seq) throws SQLException {
        DynamicObjectType type = o.getDynamicObjectType();
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == type.getPrimaryKey() || p instanceof DynamicCollectionProperty) {
                continue;
            }
            Object v = "seq".equals(p.getName()) && parentPk != null ? seq : o.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName());
            values.put(p.getAlias(), dbValue(v));
        }
        if (parentPk != null) {
            values.put(((EntryType) type).getForeignKey(), parentPk);
        }
        List<Object> params = new ArrayList<>(values.values());
        params.add(o.getPkValue());
        String sql;
        if (update) {
            StringJoiner set = new StringJoiner(", ");
            values.keySet().forEach(k -> set.add(k + " = ?"));
            sql = String.format("UPDATE %s SET %s WHERE %s = ?", type.getAlias(), set, type.getPrimaryKey().getAlias());
        } else {
            values.put(type.getPrimaryKey().getAlias(), null);
            sql = String.format("INSERT INTO %s (%s) VALUES (%s)", type.getAlias(), String.join(", ", values.keySet()),
                    String.join(", ", Collections.nCopies(values.size(), "?")));
        }
        H2Store.update(c, sql, params);
    }

    private static Object dbValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        } else if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        } else if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        } else if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v;
    }

    private static void writeEntries(Connection c, DynamicObject o) throws SQLException {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    EntryType itemType = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    DynamicObject typed = row.getDynamicObjectType() == itemType ? row : copyRow(row, itemType);
                    newPk(typed);
                    write(c, typed, false, o.getPkValue(), ++seq);
                    writeEntries(c, typed);
                }
            }
        }
    }

    /** A new row of this type (no id yet) with the plain fields and base data of a row of another record. */
    public static DynamicObject copyRow(DynamicObject row, DynamicObjectType itemType) {
        DynamicObject copy = new DynamicObject(itemType);
        for (IDataEntityProperty p : itemType.getProperties()) {
            String name = p instanceof BasedataProp ? p.getName() + "_id" : p.getName();
            if (p != itemType.getPrimaryKey() && !(p instanceof DynamicCollectionProperty) && row.containsProperty(p.getName())) {
                copy.set(name, row.get(name));
            }
        }
        return copy;
    }

    private static void deleteEntries(Connection c, DynamicObjectType type, List<Object> pks) throws SQLException {
        if (pks.isEmpty()) {
            return;
        }
        String in = String.join(",", Collections.nCopies(pks.size(), "?"));
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntryType itemType = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                List<Object> rows = new ArrayList<>();
                String sql = String.format("SELECT %s FROM %s WHERE %s IN (%s)", itemType.getPrimaryKey().getAlias(), itemType.getAlias(),
                        itemType.getForeignKey(), in);
                H2Store.rows(c, sql, pks).forEach(r -> rows.add(r.values().iterator().next()));
                deleteEntries(c, itemType, rows);
                H2Store.update(c, String.format("DELETE FROM %s WHERE %s IN (%s)", itemType.getAlias(), itemType.getForeignKey(), in), pks);
            }
        }
    }

    /** Deletes the records of these ids with their entry rows; gives the number of records deleted. */
    public static int delete(DynamicObjectType type, Collection<Object> pks) {
        List<Object> keys = new ArrayList<>();
        pks.stream().filter(pk -> pk != null).forEach(pk -> keys.add(type.getPrimaryKey().convert(pk)));
        if (keys.isEmpty()) {
            return 0;
        }
        return H2Store.run(c -> {
            deleteEntries(c, type, keys);
            return H2Store.update(c, String.format("DELETE FROM %s WHERE %s IN (%s)", type.getAlias(), type.getPrimaryKey().getAlias(),
                    String.join(",", Collections.nCopies(keys.size(), "?"))), keys);
        });
    }

    private static final class Column {

        private final String sql;
        private final DynamicProperty prop;

        private Column(String sql, DynamicProperty prop) {
            this.sql = sql;
            this.prop = prop;
        }
    }

    /** The FROM clause, the joins and the parameters of one query on an entity. */
    private static final class Select {

        private final DynamicObjectType root;
        private final StringBuilder from;
        private final Map<String, String> joins = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        private Select(DynamicObjectType root) {
            this.root = root;
            this.from = new StringBuilder(root.getAlias()).append(" t0");
        }

        private String join(String path, String table, String column, String on) {
            return joins.computeIfAbsent(path, k -> {
                String alias = "t" + (joins.size() + 1);
                from.append(String.format(" LEFT JOIN %s %s ON %s.%s = %s", table, alias, alias, column, on));
                return alias;
            });
        }

        private Column column(String path) {
            DynamicObjectType type = root;
            String alias = "t0";
            String[] names = path.split("\\.");
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                boolean last = i == names.length - 1;
                DynamicProperty p = type.getProperty(name);
                if (p == null && name.toLowerCase().endsWith("_id")) {
                    p = type.getProperty(name.substring(0, name.length() - 3));
                    p = p instanceof BasedataProp ? p : null;
                }
                if (p == null) {
                    throw new KDException(String.format("Entity %s has no property %s.", root.getName(), path));
                }
                String key = String.join(".", Arrays.copyOf(names, i + 1)).toLowerCase();
                if (p instanceof DynamicCollectionProperty) {
                    EntryType itemType = (EntryType) ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                    alias = join(key, itemType.getAlias(), itemType.getForeignKey(), alias + "." + type.getPrimaryKey().getAlias());
                    type = itemType;
                    if (last) {
                        return new Column(alias + "." + type.getPrimaryKey().getAlias(), type.getPrimaryKey());
                    }
                } else if (p instanceof BasedataProp && !last) {
                    DynamicObjectType refType = ((BasedataProp) p).getDynamicComplexPropertyType();
                    if (i == names.length - 2 && refType.getPrimaryKey().getName().equalsIgnoreCase(names[i + 1])) {
                        return new Column(alias + "." + p.getAlias(), p);
                    }
                    alias = join(key, refType.getAlias(), refType.getPrimaryKey().getAlias(), alias + "." + p.getAlias());
                    type = refType;
                } else {
                    return new Column(alias + "." + p.getAlias(), p);
                }
            }
            throw new KDException("Empty property path.");
        }

        private Object param(DynamicProperty p, Object v) {
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (p instanceof BasedataProp) {
                p = ((BasedataProp) p).getDynamicComplexPropertyType().getPrimaryKey();
            }
            Class<?> t = p.getPropertyType();
            if (v == null || t == String.class || t == ILocaleString.class) {
                return v == null ? null : dbValue(v).toString();
            } else if (t == Long.class || t == Integer.class || t == BigDecimal.class) {
                try {
                    return p.convert(v);
                } catch (KDException e) {
                    return v;
                }
            }
            return dbValue(p.convert(v));
        }

        private String where(QFilter[] filters) {
            StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    where.add(condition(f));
                }
            }
            return where.toString();
        }

        private String condition(QFilter f) {
            Column c = column(f.getProperty());
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            String sql;
            if ("is null".equals(cp) || "is not null".equals(cp)) {
                sql = c.sql + " " + cp.toUpperCase();
            } else if ("in".equals(cp) || "not in".equals(cp)) {
                Collection<?> values = v instanceof Collection ? (Collection<?>) v
                        : v instanceof Object[] ? Arrays.asList((Object[]) v) : Collections.singletonList(v);
                StringJoiner marks = new StringJoiner(",");
                values.forEach(x -> {
                    params.add(param(c.prop, x));
                    marks.add("?");
                });
                sql = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1") : c.sql + " " + cp.toUpperCase() + " (" + marks + ")";
            } else if (v == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                sql = c.sql + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
            } else if (List.of("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like").contains(cp)) {
                params.add("like".equals(cp) || "not like".equals(cp) ? String.valueOf(v) : param(c.prop, v));
                sql = c.sql + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase()) + " ?";
            } else {
                throw new KDException("Unsupported compare operator: " + f.getCP());
            }
            for (QFilter.QFilterNest nest : f.getNests()) {
                sql = "(" + sql + " " + nest.getOp() + " " + condition(nest.getFilter()) + ")";
            }
            return sql;
        }

        private String orderBy(String orderBy) {
            StringJoiner order = new StringJoiner(", ", " ORDER BY ", "").setEmptyValue("");
            for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    order.add(column(parts[0]).sql + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " DESC" : ""));
                }
            }
            return order.toString();
        }
    }
}
