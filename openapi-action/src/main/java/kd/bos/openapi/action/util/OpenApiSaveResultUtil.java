/*
 * Folds mapping errors into one save result, with one failed item per bill index.
 */
package kd.bos.openapi.action.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;

/**
 * 保存类接口的结果转换
 */
public class OpenApiSaveResultUtil {

    /**
     * 映射错误转为保存结果：每条出错的请求数据一个失败结果，失败数为出错的数据条数
     */
    public static ApiSaveResult convent(List<ApiSaveError> errors, String formId) {
        // Errors sharing an index are merged into one item, in first-seen order; e.g. indexes 0,
        // 2, 0 give item 0 with two messages and item 2 with one, and a fail count of 2.
        Map<Integer, ApiSaveItemData> items = new LinkedHashMap<>();
        for (ApiSaveError error : errors) {
            ApiSaveItemData item = items.computeIfAbsent(error.getBillIndex(), index -> {
                ApiSaveItemData data = new ApiSaveItemData();
                data.setBillIndex(index);
                return data;
            });
            item.getErrors().add(error.getMessage());
        }
        ApiSaveResult result = new ApiSaveResult();
        result.getResult().addAll(items.values());
        result.setFailCount(items.size());
        return result;
    }
}
