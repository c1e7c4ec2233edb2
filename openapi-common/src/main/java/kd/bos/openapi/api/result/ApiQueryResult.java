/*
 * A serializable bean for one page of query output. No field is computed from another: totalCount,
 * lastPage, pageNo and pageSize are stored exactly as given, so keeping them consistent is up to
 * whoever fills the object.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 查询接口的结果：条件、总数、是否最后一页、页码、页大小与本页数据
 */
public class ApiQueryResult implements Serializable {

    private static final long serialVersionUID = -2208437815633271405L;

    private String filter;
    private int totalCount;
    /**
     * Defaults to false until set; nothing here derives it from pageNo, pageSize or totalCount.
     */
    private boolean lastPage;
    private int pageNo;
    private int pageSize;
    /**
     * Held by reference: setRows keeps the caller's list and getRows returns that same list.
     */
    private List<Map<String, Object>> rows;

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

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
