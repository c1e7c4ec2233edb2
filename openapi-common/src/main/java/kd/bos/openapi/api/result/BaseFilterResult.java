/*
 * Per-operation summary filled by callers: the filter, the counts and a per-bill list. The counts
 * are plain setters and are not computed from result, so they stay consistent only if callers keep
 * them so.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 按条件执行操作的结果：条件、符合条件的单据数、成功数、失败数与每张单据的结果
 */
public class BaseFilterResult implements Serializable {

    private static final long serialVersionUID = -8342985520734613417L;

    private String filter;
    private int totalCount;
    private int successCount;
    private int failCount;
    /**
     * Created once and never replaced. getResult returns this live list, so callers add items to
     * it rather than setting a new one.
     */
    private final List<BaseFilterItemData> result = new ArrayList<>();

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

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

    public List<BaseFilterItemData> getResult() {
        return result;
    }
}
