// Stand-in for the host platform: entity metadata, read from JSON files on the classpath.
//
// metadata/<number>.json describes one entity:
//   {"number": "demo_bill", "name": "Demo bill", "type": "bill" | "basedata",
//    "table": "t_demo_bill", "pk": "fid" (default), "pkType": "long" (default) | "text",
//    "fields": [field, ...], "entries": [entry, ...],
//    "operations": ["save", {"key": "audit", "type": "audit", "name": "Audit"}, ...]}
//    (a statusconvert operation also names the "field" it sets and the "value")
// field: {"name": "amount", "type": "decimal", "column": "famount" (default "f" + name),
//    "caption": "Amount", "must": true, "default": value,
//    "items": [{"value": "A", "name": "Saved"}, ...] (combo, mulcombo, billstatus),
//    "entity": "demo_customer" (basedata, user, creater, refbill, mulbasedata; user and creater
//    default to bos_user), "table": "t_x" (mulbasedata: a table of fpkid, fid, fbasedataid)}
//   types: text, mullang, combo, mulcombo, billstatus, integer, time, long, bigint, decimal,
//   boolean, date, datetime, createdate, picture, icon, admindivision, basedata, user, creater,
//   refbill, mulbasedata.
// entry: {"name": "entryentity", "table": "t_demo_billentry", "pk": "fentryid" (default; a
//    sub-entry: "fdetailid"),
//    "fk": header pk column (default), "seq": "fseq" (default), "fields": [...], "entries": [...]}
// Every type has the primary key property "id"; entry rows also have "seq". An operation given
// as a string has that key, type and name. data/<number>.json (optional) is a JSON array of
// records, keyed by property name, saved when the entity's tables are made.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.*;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.H2Store;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Supplier<DynamicProperty>> KINDS = new HashMap<>();

    static {
        KINDS.put("text", TextProp::new);
        KINDS.put("mullang", MuliLangTextProp::new);
        KINDS.put("combo", ComboProp::new);
        KINDS.put("mulcombo", MulComboProp::new);
        KINDS.put("billstatus", BillStatusProp::new);
        KINDS.put("integer", IntegerProp::new);
        KINDS.put("time", TimeProp::new);
        KINDS.put("long", LongProp::new);
        KINDS.put("bigint", BigIntProp::new);
        KINDS.put("decimal", DecimalProp::new);
        KINDS.put("boolean", BooleanProp::new);
        KINDS.put("date", DateProp::new);
        KINDS.put("datetime", DateTimeProp::new);
        KINDS.put("createdate", CreateDateProp::new);
        KINDS.put("picture", PictureProp::new);
        KINDS.put("icon", IconProp::new);
        KINDS.put("admindivision", AdminDivisionProp::new);
        KINDS.put("basedata", BasedataProp::new);
        KINDS.put("user", UserProp::new);
        KINDS.put("creater", CreaterProp::new);
        KINDS.put("refbill", RefBillProp::new);
        KINDS.put("mulbasedata", MulBasedataProp::new);
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            synchronized (H2Store.class) {
                type = TYPES.get(number);
                if (type == null) {
                    type = read(number);
                    TYPES.put(number, type);
                    H2Store.prepare(type);
                }
            }
        }
        return type;
    }

    public static Operations getDataEntityOperations(String number) {
        return new Operations(getDataEntityType(number).getOperations());
    }

    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        return getDataEntityType(number).getOperations();
    }

    /** The operation of that key, or an empty map. */
    public static Map<String, Object> getDataEntityOperate(String number, String opKey) {
        return getDataEntityOperate(number).stream().filter(op -> op.get("key").equals(opKey)).findFirst()
                .orElse(Collections.emptyMap());
    }

    /** The numbers of every entity described on the classpath. */
    public static List<String> getAllNumbers() {
        TreeSet<String> numbers = new TreeSet<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                List<String> names = new ArrayList<>();
                if ("jar".equals(dir.getProtocol())) {
                    ((JarURLConnection) dir.openConnection()).getJarFile().stream()
                            .forEach(e -> names.add(e.getName().replaceFirst("^metadata/", "")));
                } else {
                    String[] files = new File(dir.toURI()).list();
                    names.addAll(List.of(files == null ? new String[0] : files));
                }
                names.stream().filter(n -> n.endsWith(".json") && !n.contains("/"))
                        .forEach(n -> numbers.add(n.substring(0, n.length() - 5)));
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new KDException("Entity metadata cannot be listed.", e);
        }
        return new ArrayList<>(numbers);
    }

    /** The parsed content of a JSON resource, or null when there is none. */
    public static Object readJson(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parse(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDException("Cannot read " + path, e);
        }
    }

    private static MainEntityType read(String number) {
        JSONObject m = (JSONObject) readJson("metadata/" + number + ".json");
        if (m == null) {
            throw new KDException(String.format("Entity %s does not exist.", number));
        }
        return build(number, m);
    }

    /** A type from a description in the format above, with no tables (the model of a form that stores nothing). */
    public static MainEntityType build(String number, JSONObject m) {
        MainEntityType type = "basedata".equals(m.getString("type")) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(m.getString("name")));
        fill(type, m, m.getString("table"), "fid", null);
        JSONArray ops = m.getJSONArray("operations");
        for (Object op : ops == null ? new JSONArray() : ops) {
            JSONObject o = op instanceof JSONObject ? (JSONObject) op : new JSONObject();
            String key = op instanceof String ? (String) op : o.getString("key");
            Map<String, Object> operation = new HashMap<>(o);
            operation.put("key", key);
            operation.put("type", o.getString("type") == null ? key : o.getString("type"));
            operation.put("name", new LocaleString(o.getString("name") == null ? key : o.getString("name")));
            type.getOperations().add(operation);
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject m, String table, String pkColumn, String seqColumn) {
        type.setAlias(table);
        DynamicProperty pk = "text".equals(m.getString("pkType")) ? new VarcharProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(m.getString("pk") == null ? pkColumn : m.getString("pk"));
        type.getProperties().add(pk);
        type.setPrimaryKey(pk);
        if (seqColumn != null) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(m.getString("seq") == null ? seqColumn : m.getString("seq"));
            type.getProperties().add(seq);
        }
        JSONArray fields = m.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject f = fields.getJSONObject(i);
            Supplier<DynamicProperty> kind = KINDS.get(f.getString("type"));
            if (kind == null) {
                throw new KDException(String.format("Field %s of %s has an unknown type.", f.getString("name"), type.getName()));
            }
            DynamicProperty p = kind.get();
            p.setName(f.getString("name"));
            p.setAlias(f.getString("column") == null ? "f" + p.getName() : f.getString("column"));
            p.setDisplayName(new LocaleString(f.getString("caption") == null ? p.getName() : f.getString("caption")));
            p.setMustInput(f.getBooleanValue("must"));
            p.setDefValue(f.get("default"));
            JSONArray items = f.getJSONArray("items");
            for (int j = 0; p instanceof ComboProp && items != null && j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                ((ComboProp) p).getComboItems().add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("name"))));
            }
            String entity = f.getString("entity") == null && p instanceof UserProp ? "bos_user" : f.getString("entity");
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId(entity);
            } else if (p instanceof MulBasedataProp) {
                ((MulBasedataProp) p).setBaseEntityId(entity);
                JSONArray item = new JSONArray();
                item.add(new JSONObject().fluentPut("name", "fbasedataid").fluentPut("column", "fbasedataid").fluentPut("type", "basedata").fluentPut("entity", entity));
                collection(type, (MulBasedataProp) p, new JSONObject().fluentPut("pk", "fpkid").fluentPut("fields", item),
                        f.getString("table"), null);
                continue;
            }
            type.getProperties().add(p);
        }
        JSONArray entries = m.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            EntryProp p = new EntryProp();
            p.setName(e.getString("name"));
            p.setMustInput(e.getBooleanValue("must"));
            collection(type, p, e, e.getString("table"), "fseq");
        }
    }

    private static void collection(DynamicObjectType type, DynamicCollectionProperty p, JSONObject m, String table, String seqColumn) {
        EntryType itemType = new EntryType(p.getName(), m.getString("fk") == null ? type.getPrimaryKey().getAlias() : m.getString("fk"));
        itemType.setParent(type);
        fill(itemType, m, table, type instanceof EntryType ? "fdetailid" : "fentryid", seqColumn);
        p.setDynamicCollectionItemPropertyType(itemType);
        type.getProperties().add(p);
    }
}
