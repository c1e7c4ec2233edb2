/*
 * A plain mutable bean that describes one API for the executor. Each field has a getter and a
 * setter, none is validated here, and no constructor sets anything, so every field starts at its
 * default. It is Serializable, and its fields are only String, Long and boolean, so it can be
 * serialized as it stands. OpenApiRequest carries one as its apiData.
 */
package kd.bos.openapi.api.model;

import java.io.Serializable;

/**
 * 交给接口执行器的接口数据
 */
public class ServiceApiData implements Serializable {

    private static final long serialVersionUID = -5064297915741733652L;

    /**
     * Boxed, so it reads null until set, while desensitize and muliLang read false.
     */
    private Long apiId;
    private String apiNumber;
    private String bizObject;
    private String appId;
    private String appRealId;
    private String cloudId;
    /**
     * Stored as given; no format, case or leading slash is checked for the URL or the HTTP method.
     */
    private String url;
    private String httpMethod;
    /**
     * Free text here; whatever value is set is returned unchanged.
     */
    private String apiServiceType;
    /**
     * className and methodName are plain strings; nothing in this class loads or resolves them.
     */
    private String className;
    private String methodName;
    private boolean desensitize;
    private String apiOperationType;
    private boolean muliLang;

    public Long getApiId() {
        return apiId;
    }

    /**
     * Accepts null, which puts the id back to unset.
     */
    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public void setAppRealId(String appRealId) {
        this.appRealId = appRealId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(String apiServiceType) {
        this.apiServiceType = apiServiceType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    public String getApiOperationType() {
        return apiOperationType;
    }

    public void setApiOperationType(String apiOperationType) {
        this.apiOperationType = apiOperationType;
    }

    public boolean isMuliLang() {
        return muliLang;
    }

    public void setMuliLang(boolean muliLang) {
        this.muliLang = muliLang;
    }
}
