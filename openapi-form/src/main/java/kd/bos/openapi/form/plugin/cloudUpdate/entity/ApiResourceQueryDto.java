/*
 * Paged query sent to findApiByPage. data holds the filter conditions, and pageNo and pageSize
 * select the page.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

/**
 * 云端API资源的分页查询
 */
public class ApiResourceQueryDto {

    private ApiResourceQueryParamDto data;
    /**
     * Boxed, so an unset page number or size stays null rather than 0.
     */
    private Integer pageNo;
    private Integer pageSize;

    public ApiResourceQueryParamDto getData() {
        return data;
    }

    public void setData(ApiResourceQueryParamDto data) {
        this.data = data;
    }

    public Integer getPageNo() {
        return pageNo;
    }

    public void setPageNo(Integer pageNo) {
        this.pageNo = pageNo;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
