/*
 * Serializable pair of an API service id and its address. Both are set once in the constructor and
 * have no setters.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * 应用可调用的一个接口
 */
public class ApiAclInfoModel implements Serializable {

    private static final long serialVersionUID = 4870452367185234904L;

    private String apiServiceId;
    private String url;

    public ApiAclInfoModel(String apiServiceId, String url) {
        this.apiServiceId = apiServiceId;
        this.url = url;
    }

    public String getApiServiceId() {
        return apiServiceId;
    }

    public String getUrl() {
        return url;
    }
}
