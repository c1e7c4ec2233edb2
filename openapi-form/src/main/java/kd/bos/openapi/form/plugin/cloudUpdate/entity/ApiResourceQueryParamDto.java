/*
 * Filter conditions for the paged cloud API query: codes for developer, business cloud, business
 * object, custom category and application, plus an optional list of API ids. All fields are plain
 * nullable values with getters and setters, with no defaults or checks.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.List;

/**
 * 云端API资源的查询条件：开发商、业务云、业务对象、自定义分类与应用的编码，或API id
 */
public class ApiResourceQueryParamDto {

    private String isvid;
    private String cloudCode;
    private String objCode;
    private String customsortCode;
    private String appCode;
    /**
     * Selects specific APIs by id, using the same Long id list as ApiInfoDto.
     */
    private List<Long> apiIdList;

    public String getIsvid() {
        return isvid;
    }

    public void setIsvid(String isvid) {
        this.isvid = isvid;
    }

    public String getCloudCode() {
        return cloudCode;
    }

    public void setCloudCode(String cloudCode) {
        this.cloudCode = cloudCode;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }

    public String getCustomsortCode() {
        return customsortCode;
    }

    public void setCustomsortCode(String customsortCode) {
        this.customsortCode = customsortCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        this.apiIdList = apiIdList;
    }
}
