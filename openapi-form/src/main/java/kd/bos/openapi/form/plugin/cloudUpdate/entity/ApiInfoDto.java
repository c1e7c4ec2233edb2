/*
 * Request body for fetching full API data from the cloud resource service, carrying only the ids
 * to fetch.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.entity;

import java.util.List;

/**
 * 云端API资源服务的请求：按API id取完整的API数据
 */
public class ApiInfoDto {

    private List<Long> apiIdList;

    public List<Long> getApiIdList() {
        return apiIdList;
    }

    public void setApiIdList(List<Long> apiIdList) {
        this.apiIdList = apiIdList;
    }
}
