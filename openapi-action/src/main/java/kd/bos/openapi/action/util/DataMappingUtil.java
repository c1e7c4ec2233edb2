/*
 * Maps between API parameters and entity properties in both directions. Both entry points first
 * group the parameter models by parent with tree(), then recurse from the top-level group (key 0).
 * mapRequest writes property-keyed maps and appends to one shared error list, while mapResult
 * builds parameter-keyed maps. Entry parameters recurse with their own property as the new prefix,
 * so relative() can strip it from child properties; other parent parameters recurse with the
 * prefix unchanged.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 接口参数名与业务对象属性的互相映射。参数按 pid 成树：分录参数的值为行的数组（或一个对象），
 * 其子参数的属性去掉分录属性前缀；有子参数的其它参数的值为对象，其子参数放在同一层。
 */
public class DataMappingUtil {

    private static final String BOS_OPEN_ACTION = "bos-open-action";

    /**
     * 请求数据（参数名为键）转为以属性为键的数据：取默认值、校验必录与类型。
     * ignoreMust 为 true（分录行的追加、删除）时不校验必录。
     */
    public static DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mapping(List<Map<String, Object>> dataList,
            List<ApiRequestModel> requestModels, boolean ignoreMust) {
        Map<Long, List<ApiRequestModel>> tree = tree(requestModels);
        List<Map<String, Object>> result = new ArrayList<>(dataList.size());
        List<ApiSaveError> errors = new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Each input row gets its own target map, and its position is the index recorded on
            // every error found inside it, nested entry rows included.
            mapRequest(dataList.get(i), tree.get(0L), "", row, tree, i, errors, ignoreMust);
            result.add(row);
        }
        // Success means no errors at all; the mapped rows are still returned when there are
        // errors, with the failing parameters left out.
        return new DataMappingResult<>(errors.isEmpty(), result, errors);
    }

    /**
     * 查询结果（属性为键）转为以响应参数名为键的数据
     */
    public static List<Map<String, Object>> mappingResult(List<Map<String, Object>> rows, List<ApiResponseModel> responseModels) {
        Map<Long, List<ApiResponseModel>> tree = tree(responseModels);
        return rows.stream().map(row -> mapResult(row, tree.get(0L), "", tree)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static void mapRequest(Map<String, Object> source, List<ApiRequestModel> models, String prefix, Map<String, Object> target,
            Map<Long, List<ApiRequestModel>> tree, int index, List<ApiSaveError> errors, boolean ignoreMust) {
        for (ApiRequestModel model : models == null ? Collections.<ApiRequestModel>emptyList() : models) {
            Object value = source == null ? null : source.get(model.getParamName());
            // A missing or empty value takes the parameter's default when one is set.
            if (value == null || "".equals(value)) {
                value = model.getParamDefaultValue() == null ? value : model.getParamDefaultValue();
            }
            // The required check runs after the default, so a default satisfies it; a failing
            // parameter is reported and skipped along with its children.
            if ((value == null || "".equals(value)) && model.isMustInput() && !ignoreMust) {
                errors.add(new ApiSaveError(index, String.format(ResManager.loadKDString("参数【%s】必填。", "DataMappingUtil_0", BOS_OPEN_ACTION),
                        model.getParamName())));
                continue;
            }
            List<ApiRequestModel> children = tree.get(model.getId());
            String prop = relative(model.getPropName(), prefix);
            // Null values, custom properties, and parameters that have neither a property nor
            // children write nothing.
            if (value == null || model.isCustomProp() || StringUtil.isEmpty(prop) && children == null) {
                continue;
            }
            if (isEntry(model)) {
                // A single object given for an entry is treated as a one-row list.
                if (value instanceof Map) {
                    value = Collections.singletonList(value);
                }
                // Every entry row must be an object; otherwise the whole entry is reported once
                // and skipped.
                if (!(value instanceof List) || ((List<?>) value).stream().anyMatch(it -> !(it instanceof Map))) {
                    errors.add(typeError(index, model));
                    continue;
                }
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    // The entry's full property, not its relative one, is the prefix for the
                    // children of its rows.
                    mapRequest((Map<String, Object>) item, children, model.getPropName(), row, tree, index, errors, ignoreMust);
                    rows.add(row);
                }
                target.put(prop, rows);
            } else if (children != null) {
                if (!(value instanceof Map)) {
                    errors.add(typeError(index, model));
                    continue;
                }
                // A non-entry parent is flattened: its children write into the same target with
                // the same prefix.
                mapRequest((Map<String, Object>) value, children, prefix, target, tree, index, errors, ignoreMust);
            } else {
                DataType dataType = DataType.getByType(model.getParamType());
                try {
                    // A type with no DataType passes the value through; otherwise the validator's
                    // converted value is stored, and any exception it throws becomes a type error.
                    target.put(prop, dataType == null ? value : dataType.validator(value));
                } catch (Exception e) {
                    errors.add(typeError(index, model));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapResult(Map<String, Object> row, List<ApiResponseModel> models, String prefix,
            Map<Long, List<ApiResponseModel>> tree) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (ApiResponseModel model : models == null ? Collections.<ApiResponseModel>emptyList() : models) {
            List<ApiResponseModel> children = tree.get(model.getId());
            String prop = relative(model.getPropName(), prefix);
            Object value = StringUtil.isEmpty(prop) ? null : row.get(prop);
            if (isEntry(model)) {
                // A missing or non-list entry value yields an empty list rather than null.
                List<Map<String, Object>> entryRows = value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
                value = entryRows.stream().map(it -> mapResult(it, children, model.getPropName(), tree)).collect(Collectors.toList());
            } else if (children != null) {
                // A non-entry parent reads its children from the same row.
                value = mapResult(row, children, prefix, tree);
            }
            // Every response parameter appears in the output, with null when the row lacks its
            // property.
            result.put(model.getParamName(), value);
        }
        return result;
    }

    /**
     * 按父参数分组；父参数不存在的为顶层（键 0）
     */
    private static <T extends BaseApiParamModel> Map<Long, List<T>> tree(List<T> models) {
        Set<Long> ids = models.stream().map(BaseApiParamModel::getId).collect(Collectors.toCollection(HashSet::new));
        // A pid that matches no model id, 0 included, puts the model at top level; e.g. with ids
        // {5,6}, pid 6 groups under 6 and pid 9 under 0.
        Function<T, Long> parent = it -> ids.contains(it.getPid()) ? it.getPid() : 0L;
        // The LinkedHashMap and list collectors keep the models' original order within each group.
        return models.stream().collect(Collectors.groupingBy(parent, LinkedHashMap::new, Collectors.toList()));
    }

    private static boolean isEntry(BaseApiParamModel model) {
        return DataType.ENTRIES.type().equalsIgnoreCase(model.getParamType()) || DynamicPropertyUtil.isEntry(model.getDataModel());
    }

    /**
     * 分录下的属性去掉分录属性前缀，如分录 entryentity 下的 entryentity.qty 为 qty
     */
    private static String relative(String prop, String prefix) {
        // A property outside the prefix is kept as is; for example billno under prefix entryentity
        // stays billno.
        return StringUtil.isNotEmpty(prop) && !prefix.isEmpty() && prop.startsWith(prefix + ".") ? prop.substring(prefix.length() + 1) : prop;
    }

    private static ApiSaveError typeError(int index, BaseApiParamModel model) {
        return new ApiSaveError(index, String.format(ResManager.loadKDString("参数【%1$s】的类型为 %2$s，而传入值不能转换为该类型。",
                "DataMappingUtil_1", BOS_OPEN_ACTION), model.getParamName(), model.getParamType()));
    }
}
