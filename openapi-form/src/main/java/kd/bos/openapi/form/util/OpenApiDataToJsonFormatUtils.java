/*
 * Turns a flat parameter entry into a nested example map. Rows are grouped by pid in first-seen
 * order, then a recursive build starts from pid 0 and walks down. A row whose id is itself the pid
 * of other rows becomes a nested map, wrapped in a one-element list for Entries or Array types.
 * Any other row becomes its parsed example value. transferToMap picks request or response field
 * names and honours the multi-value flag; getResultData takes field names from the caller and
 * never wraps multi-values.
 */
package kd.bos.openapi.form.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 由参数分录（按 id、pid 组成树）得到示例数据：有子行的参数为对象，类型为 Entries、Array 时为只含一个对象的数组；
 * 其余参数取示例值（json 解析不了时为原文，为空时为类型的默认值）
 */
public class OpenApiDataToJsonFormatUtils {

    /**
     * 请求（bodyentryentity）或返回参数分录的示例，多值参数为数组
     */
    public static Map<String, Object> transferToMap(DynamicObjectCollection rows, String entryKey) {
        boolean body = "bodyentryentity".equals(entryKey);
        return build(rows, body ? "paramtype" : "respparamtype", body ? "paramname" : "respparamname",
                body ? "example" : "respexample", body ? "is_req_mul_value" : "is_resp_mul_value");
    }

    public static Map<String, Object> getResultData(DynamicObjectCollection rows, String typeKey, String nameKey, String valueKey) {
        return build(rows, typeKey, nameKey, valueKey, null);
    }

    private static Map<String, Object> build(DynamicObjectCollection rows, String typeKey, String nameKey, String valueKey, String mulKey) {
        if (rows == null || rows.isEmpty()) {
            return new LinkedHashMap<>();
        }
        Map<Long, List<DynamicObject>> pidMap = rows.stream()
                .collect(Collectors.groupingBy(row -> row.getLong("pid"), LinkedHashMap::new, Collectors.toList()));
        // The multi-value flag is used only if the first row has that property; otherwise mulKey
        // is dropped, so getBoolean is never called on a missing field.
        boolean hasMul = mulKey != null && rows.get(0).containsProperty(mulKey);
        return build(pidMap, 0L, typeKey, nameKey, valueKey, hasMul ? mulKey : null);
    }

    private static Map<String, Object> build(Map<Long, List<DynamicObject>> pidMap, long pid, String typeKey, String nameKey,
                                             String valueKey, String mulKey) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Rows whose pid chain never reaches 0 are never visited, so they are left out of the
        // result.
        for (DynamicObject row : pidMap.getOrDefault(pid, Collections.emptyList())) {
            String name = row.getString(nameKey);
            // Nameless rows are skipped here; through getDataPair they are already rejected by
            // checkBeforeSaveOrPreview.
            if (StringUtil.isEmpty(name)) {
                continue;
            }
            String type = row.getString(typeKey);
            long id = row.getLong("id");
            Object value;
            // The id != pid check keeps a row listed as its own parent from recursing into itself.
            if (id != pid && pidMap.containsKey(id)) {
                Map<String, Object> child = build(pidMap, id, typeKey, nameKey, valueKey, mulKey);
                // E.g. row items of type Array with children sku and qty gives items: [{sku:...,
                // qty:...}]; any other type gives items: {...}.
                value = "Entries".equalsIgnoreCase(type) || "Array".equalsIgnoreCase(type) ? Collections.singletonList(child) : child;
            } else {
                value = example(row.getString(valueKey), type);
            }
            // A multi-value row is wrapped again, so a multi-value Array row yields a list inside
            // a list: [[{...}]].
            map.put(name, mulKey != null && row.getBoolean(mulKey) ? Collections.singletonList(value) : value);
        }
        return map;
    }

    private static Object example(String text, String type) {
        if (StringUtil.isEmpty(text)) {
            // An empty example falls back to the type's default from DataType.
            return DataType.getDefaultValue(type);
        }
        try {
            // Parsable text becomes the parsed value, e.g. respexample 7 shows as the number 7 and
            // "\"B-1\"" as the string B-1; text that fails to parse is kept as is.
            return JsonUtil.parseJson(text);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
