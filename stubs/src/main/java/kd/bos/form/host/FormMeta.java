// Stand-in for the host platform: form metadata, read from JSON files on the classpath.
//
// forms/<number>.json describes one form:
//   {"number": "demo_bill", "type": "bill" | "base" | "list" | "form" | "report",
//    "entity": "demo_bill" (bill, base: the entity of the record; list: the entity listed, unless
//      the show parameter names one),
//    "billForm": "demo_bill" (list: the card its rows open in; default the entity),
//    "plugins": ["plug-in class", ...],
//    "fields": [...], "entries": [...] (form, list, report: the model's own fields, in the format of
//      entity metadata (EntityMetadataCache); nothing of them is stored),
//    "controls": [{"key": "tabap", "type": "tab", "items": ["page1", "page2"]}, ...],
//    "toolbar": [{"key": "bar_save", "operation": "save", "toolbar": "tbmain"}, ...],
//    "operations": ["close", {"key": "genwsdl", "type": "donothing", "entry": "entry key"}, ...],
//    "columns": ["number", "name", ...] (list: the fields of its rows; report: its columns),
//    "orderBy": "number" (list), "query": "class of the report's rows" (report)}
// Control types: control, label, codeedit, vector, search, container, tab, tabpage, entrygrid,
// treeentrygrid, cardentry, treeview, billlist, field, text, basedata, combo, itemclass, anchor,
// markdown, listbox. The fields and entries of the model have their editors and grids without
// being listed; a toolbar is a container of its items. An operation is looked for among the
// form's operations, then the entity's; its type says what it does (see FormView). A form with no
// metadata opened by a list parameter is a plain list of the parameter's entity.
package kd.bos.form.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class FormMeta {

    private static final Map<String, FormMeta> FORMS = new ConcurrentHashMap<>();

    private final String number;
    private final JSONObject json;
    private final Map<String, JSONObject> controls = new LinkedHashMap<>();
    private final Map<String, String> itemOperations = new HashMap<>();
    private final Map<String, List<String>> toolbars = new LinkedHashMap<>();
    private MainEntityType modelType;

    private FormMeta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
        JSONArray list = json.getJSONArray("controls");
        for (int i = 0; list != null && i < list.size(); i++) {
            controls.put(list.getJSONObject(i).getString("key").toLowerCase(), list.getJSONObject(i));
        }
        list = json.getJSONArray("toolbar");
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject item = list.getJSONObject(i);
            String key = item.getString("key").toLowerCase();
            itemOperations.put(key, item.getString("operation"));
            String bar = item.getString("toolbar") == null ? "tbmain" : item.getString("toolbar");
            toolbars.computeIfAbsent(bar.toLowerCase(), k -> new ArrayList<>()).add(item.getString("key"));
        }
    }

    /** The metadata of a form; a list without metadata when asked for a list. */
    public static FormMeta get(String number, boolean list) {
        String key = number.toLowerCase() + (list ? "#list" : "");
        return FORMS.computeIfAbsent(key, k -> {
            JSONObject json = (JSONObject) EntityMetadataCache.readJson("forms/" + number + ".json");
            if (json == null && !list) {
                throw new KDException(String.format("Form %s does not exist.", number));
            }
            return new FormMeta(number, json == null ? new JSONObject().fluentPut("type", "list") : json);
        });
    }

    public String getNumber() {
        return number;
    }

    public String getType() {
        return json.getString("type") == null ? "form" : json.getString("type");
    }

    public boolean isCard() {
        return "bill".equals(getType()) || "base".equals(getType());
    }

    public String getEntity() {
        return json.getString("entity");
    }

    public String getBillForm() {
        return json.getString("billForm") == null ? getEntity() : json.getString("billForm");
    }

    public List<String> getPlugins() {
        JSONArray plugins = json.getJSONArray("plugins");
        return plugins == null ? Collections.emptyList() : plugins.toJavaList(String.class);
    }

    public List<String> getColumns() {
        JSONArray columns = json.getJSONArray("columns");
        return columns == null ? Collections.emptyList() : columns.toJavaList(String.class);
    }

    public String getString(String key) {
        return json.getString(key);
    }

    /** The type of the model: the card's entity, or the form's own fields. */
    public synchronized MainEntityType getModelType() {
        if (modelType == null) {
            modelType = isCard() ? EntityMetadataCache.getDataEntityType(getEntity()) : EntityMetadataCache.build(number, json);
        }
        return modelType;
    }

    /** The described control of that key, or null. */
    public JSONObject getControl(String key) {
        return controls.get(key.toLowerCase());
    }

    public Map<String, JSONObject> getControls() {
        return controls;
    }

    /** The toolbars and the keys of their items. */
    public Map<String, List<String>> getToolbars() {
        return toolbars;
    }

    public boolean isToolbarItem(String key) {
        return itemOperations.containsKey(key.toLowerCase());
    }

    /** The operation key of a toolbar item, or null. */
    public String getItemOperation(String key) {
        return itemOperations.get(key.toLowerCase());
    }

    /** The operation (key, type, name, entry) of the form, else of the entity, or null. */
    public Map<String, Object> getOperation(String key, String entity) {
        JSONArray ops = json.getJSONArray("operations");
        for (int i = 0; ops != null && i < ops.size(); i++) {
            Object op = ops.get(i);
            JSONObject o = op instanceof JSONObject ? (JSONObject) op : new JSONObject().fluentPut("key", op);
            if (key.equals(o.getString("key"))) {
                Map<String, Object> operation = new HashMap<>(o);
                operation.putIfAbsent("type", key);
                operation.put("name", new LocaleString(o.getString("name") == null ? key : o.getString("name")));
                return operation;
            }
        }
        Map<String, Object> op = entity == null ? Collections.emptyMap() : EntityMetadataCache.getDataEntityOperate(entity, key);
        return op.isEmpty() ? null : op;
    }
}
