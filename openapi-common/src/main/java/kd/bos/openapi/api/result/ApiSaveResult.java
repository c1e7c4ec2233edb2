/*
 * Collects per-item save results in a list that is created once and returned live by getResult, so
 * callers add items to it directly. The two counts are set separately and are not derived from
 * that list.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存类接口的结果：成功数、失败数与每条请求数据的结果
 */
public class ApiSaveResult implements Serializable {

    private static final long serialVersionUID = 7608355262916713519L;

    private int successCount;
    private int failCount;
    private final List<ApiSaveItemData> result = new ArrayList<>();

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    /**
     * 第一条错误信息；没有错误时为 null
     */
    public String fetchFirstErrorMessage() {
        // Walks items in list order, and each item's errors in order; for example, items with
        // errors [] and ["x", "y"] give "x".
        return result.stream().flatMap(item -> item.getErrors().stream()).findFirst().orElse(null);
    }
}
