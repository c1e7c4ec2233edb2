/*
 * Pairs each standard operation with a supplier of its empty result object. Save and the two
 * entry-row operations share ApiSaveResult, delete uses ApiDeleteResult and query uses
 * ApiQueryResult. The other operations use BaseFilterResult with its filter set to an empty
 * string.
 */
package kd.bos.openapi.api.util;

import java.util.ArrayList;
import java.util.function.Supplier;

import kd.bos.openapi.api.result.ApiDeleteResult;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 标准操作接口与其结果类型；常量名为操作编码的大写
 */
public enum ApiService {
    SAVE(ApiSaveResult::new),
    QUERY(ApiService::queryResult),
    DELETE(() -> filterResult(new ApiDeleteResult())),
    SUBMIT(() -> filterResult(new BaseFilterResult())),
    UNSUBMIT(() -> filterResult(new BaseFilterResult())),
    AUDIT(() -> filterResult(new BaseFilterResult())),
    UNAUDIT(() -> filterResult(new BaseFilterResult())),
    ENABLE(() -> filterResult(new BaseFilterResult())),
    DISABLE(() -> filterResult(new BaseFilterResult())),
    APPENDENTRYROWS(ApiSaveResult::new),
    DELETEENTRYROWS(ApiSaveResult::new);

    private final Supplier<Object> resultType;

    ApiService(Supplier<Object> resultType) {
        this.resultType = resultType;
    }

    /**
     * 一个空的结果对象（过滤条件为空串、行为空列表，JSON中也有这些键），作为接口文档中 data 的结构
     */
    public Object getResultType() {
        // Calls the supplier each time, so every call gets a new object, and filling one does not
        // affect later calls.
        return resultType.get();
    }

    /**
     * 按操作编码取，忽略大小写；其他操作（通用操作）与审核的结果相同
     */
    public static ApiService getTypeByOp(String op) {
        // Matches against constant names, so "Save" gives SAVE. Null, "$_common_op" and any other
        // unknown code fall through to AUDIT, so the result is never null.
        for (ApiService service : values()) {
            if (service.name().equalsIgnoreCase(op)) {
                return service;
            }
        }
        return AUDIT;
    }

    private static Object filterResult(BaseFilterResult result) {
        result.setFilter("");
        return result;
    }

    private static Object queryResult() {
        ApiQueryResult result = new ApiQueryResult();
        result.setFilter("");
        result.setRows(new ArrayList<>());
        return result;
    }
}
