// Stand-in for the host platform: the pretty JSON example of API parameter rows, a tree by id and
// pid: a row with child rows is an object (a one-element array for Array and Entries), any other
// row its example, parsed as JSON when it can be.
package kd.bos.form.plugin.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ApiDataToJsonFormatUtils {

    public static String getJsonFormatData(DynamicObjectCollection rows, String typeKey, String nameKey, String exampleKey) {
        return JSON.toJSONString(toMap(rows, 0L, typeKey, nameKey, exampleKey), SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue);
    }

    private static Map<String, Object> toMap(DynamicObjectCollection rows, long pid, String typeKey, String nameKey, String exampleKey) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (row.getLong("pid") != pid || id == pid) {
                continue;
            }
            Object value;
            if (rows.stream().anyMatch(r -> r.getLong("pid") == id)) {
                Map<String, Object> child = toMap(rows, id, typeKey, nameKey, exampleKey);
                String type = row.getString(typeKey);
                value = "Array".equalsIgnoreCase(type) || "Entries".equalsIgnoreCase(type) ? Collections.singletonList(child) : child;
            } else {
                String example = row.getString(exampleKey);
                try {
                    value = example == null || example.isEmpty() ? null : JSON.parse(example);
                } catch (RuntimeException e) {
                    value = example;
                }
            }
            map.put(row.getString(nameKey), value);
        }
        return map;
    }
}
