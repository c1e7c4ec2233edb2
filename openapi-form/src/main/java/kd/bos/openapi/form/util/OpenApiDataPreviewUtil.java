/*
 * Validates the parameter entries of an API and builds example messages for preview. getDataPair
 * first calls checkBeforeSaveOrPreview, which checks every row. It then turns the rows into a
 * nested example map through OpenApiDataToJsonFormatUtils.transferToMap. Finally it wraps that map
 * according to the entry, the HTTP method and the operation. The Boolean in the returned pair
 * tells the caller whether the example is sent as GET.
 */
package kd.bos.openapi.form.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.util.ApiService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.xdb.util.Pair;

/**
 * 操作API请求、返回参数的校验与示例报文
 */
public class OpenApiDataPreviewUtil {

    /**
     * Entry key of the request body; any other key is treated as the response entry and selects
     * the resp* field names.
     */
    private static final String BODY = "bodyentryentity";

    /**
     * 参数分录的每行须有参数名称与类型，同一层级（pid 相同）的参数名称不能重复；不通过时抛出 OpenApiException
     */
    public static void checkBeforeSaveOrPreview(String title, String entryKey, DynamicObjectCollection rows) {
        String nameKey = BODY.equals(entryKey) ? "paramname" : "respparamname";
        String typeKey = BODY.equals(entryKey) ? "paramtype" : "respparamtype";
        Set<String> names = new HashSet<>();
        // A null collection passes, as having no rows.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String name = row.getString(nameKey);
            if (StringUtil.isEmpty(name)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s第%2$s行：参数名称不能为空。",
                        "OpenApiDataPreviewUtil_0", ResSystemType.FORM_PLUGIN.getType()), title, i + 1);
            }
            if (StringUtil.isEmpty(row.getString(typeKey))) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s第%2$s行：参数类型不能为空。",
                        "OpenApiDataPreviewUtil_1", ResSystemType.FORM_PLUGIN.getType()), title, i + 1);
            }
            // The key is parent id plus name, so one name may appear under different parents: rows
            // (pid 0, id) and (pid 5, id) pass, while a second (pid 0, id) row fails.
            if (!names.add(row.getLong("pid") + "/" + name)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("%1$s中同一层级的参数名称“%2$s”重复。",
                        "OpenApiDataPreviewUtil_2", ResSystemType.FORM_PLUGIN.getType()), title, name);
            }
        }
    }

    /**
     * 示例报文与是否以 GET 提交：GET（httpMethod 为 0）的请求为参数本身；其余请求放在 data 中，查询另带 pageSize、pageNo；
     * 返回为成功的标准报文，查询的 rows 为返回参数，其他操作的 data 为该操作的结果结构
     */
    public static Pair<Map<String, Object>, Boolean> getDataPair(String title, String entryKey, DynamicObjectCollection rows,
                                                                 String operation, int httpMethod) {
        // Validation comes first, so an invalid entry throws before any example is built.
        checkBeforeSaveOrPreview(title, entryKey, rows);
        Map<String, Object> example = OpenApiDataToJsonFormatUtils.transferToMap(rows, entryKey);
        // Case-insensitive match on the query operation's code; a null operation is not a query.
        boolean query = ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation);
        if (BODY.equals(entryKey)) {
            // httpMethod 0 means GET: the example itself is the parameter map, flagged TRUE.
            if (httpMethod == 0) {
                return new Pair<>(example, Boolean.TRUE);
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("data", example);
            if (query) {
                // Fixed paging for query examples; e.g. a POST query gives {data:{...},
                // pageSize:10, pageNo:1}.
                body.put("pageSize", 10);
                body.put("pageNo", 1);
            }
            return new Pair<>(body, Boolean.FALSE);
        }
        // A response entry with no operation returns the bare example, without the result
        // envelope.
        if (StringUtil.isEmpty(operation)) {
            return new Pair<>(example, Boolean.FALSE);
        }
        // The result object depends on the operation type.
        Object data = ApiService.getTypeByOp(operation).getResultType();
        // For a query it is cast to ApiQueryResult and its rows become a one-element list holding
        // the example.
        if (query) {
            ((ApiQueryResult) data).setRows(Collections.singletonList(example));
        }
        // The success envelope is converted through JsonUtil and cast to a map for display as
        // JSON.
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) JsonUtil.toJSON(OpenApiResult.builder().success(data));
        return new Pair<>(result, Boolean.FALSE);
    }
}
