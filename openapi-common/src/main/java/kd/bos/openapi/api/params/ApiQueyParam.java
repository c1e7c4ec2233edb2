/*
 * Query parameters on top of BaseParam, all mutable and unset by default: sort text, paging
 * numbers, a boolean flag, and the selected fields in two forms.
 */
package kd.bos.openapi.api.params;

import java.util.Map;
import java.util.Set;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 查询接口参数：排序、分页、返回的属性
 */
public class ApiQueyParam extends BaseParam<ApiPlugin> {

    private static final long serialVersionUID = -6021594763802218035L;

    private String orderBys;
    /**
     * Both page fields are ints that read 0 when never set; no range is checked, so 0 or negative
     * values pass through.
     */
    private int pageSize;
    private int pageNo;
    private boolean dyObjResult;
    /**
     * selectSet and querySelect are stored apart: setting one leaves the other unchanged, and
     * neither value is copied, so they can drift if only one is updated.
     */
    private Set<String> selectSet;
    private String querySelect;

    public ApiQueyParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public void setDyObjResult(boolean dyObjResult) {
        this.dyObjResult = dyObjResult;
    }

    /**
     * 返回的属性（含分录及其字段的完整路径）
     */
    public Set<String> getSelectSet() {
        return selectSet;
    }

    public void setSelectSet(Set<String> selectSet) {
        this.selectSet = selectSet;
    }

    /**
     * 加载单据时的字段，逗号分隔
     */
    public String getQuerySelect() {
        return querySelect;
    }

    public void setQuerySelect(String querySelect) {
        this.querySelect = querySelect;
    }
}
