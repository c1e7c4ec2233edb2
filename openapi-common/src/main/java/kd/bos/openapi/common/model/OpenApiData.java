/*
 * Holds the settings of one interface as plain properties set by callers; apart from url, the
 * class reads none of them itself. The one derived member is the parsed address template.
 * getApiUriModel builds an ApiUriModel from url on first use and keeps it, and setUrl clears it so
 * that the template follows the current address. Because ApiUriModel is Serializable, a cached
 * model is serialized along with the rest of the object. Boolean flags are false and object fields
 * null until set.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;

import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

/**
 * 已发布接口的运行时数据，按接口地址缓存
 */
public class OpenApiData implements Serializable {

    private static final long serialVersionUID = 5153128712265862302L;

    private Long apiId;
    private String apiNumber;
    private String bizObject;
    private String appId;
    private String appRealId;
    private String cloudId;
    private String url;
    private HttpMethod httpMethod;
    /**
     * One of the five ApiServiceType constants, or null when unset.
     */
    private ApiServiceType apiServiceType;
    private String className;
    private String methodName;
    private boolean desensitize;
    /**
     * Held as a plain String, unlike httpMethod and apiServiceType, which are enums.
     */
    private String apiOperationType;
    private boolean muliLang;
    private String deserializerPlugin;
    private boolean checkRepeatReq;
    private String namespace;
    private String wsInputParam;
    private String wsOutputParam;
    private String acceptCharset;
    /**
     * A cached parse of url; null until getApiUriModel first runs with a non-null url.
     */
    private ApiUriModel apiUriModel;

    /**
     * 由接口地址模板生成
     */
    public ApiUriModel getApiUriModel() {
        // Built lazily and then kept, so the regular expression is compiled once per url value; a
        // null url yields null.
        if (apiUriModel == null && url != null) {
            apiUriModel = new ApiUriModel(url);
        }
        return apiUriModel;
    }

    public Long getApiId() {
        return apiId;
    }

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
        // Clearing the cache makes the next getApiUriModel call build from the new address instead
        // of returning the template parsed from the old one.
        this.apiUriModel = null;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }

    public void setApiServiceType(ApiServiceType apiServiceType) {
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

    public String getDeserializerPlugin() {
        return deserializerPlugin;
    }

    public void setDeserializerPlugin(String deserializerPlugin) {
        this.deserializerPlugin = deserializerPlugin;
    }

    public boolean isCheckRepeatReq() {
        return checkRepeatReq;
    }

    public void setCheckRepeatReq(boolean checkRepeatReq) {
        this.checkRepeatReq = checkRepeatReq;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getWsInputParam() {
        return wsInputParam;
    }

    public void setWsInputParam(String wsInputParam) {
        this.wsInputParam = wsInputParam;
    }

    public String getWsOutputParam() {
        return wsOutputParam;
    }

    public void setWsOutputParam(String wsOutputParam) {
        this.wsOutputParam = wsOutputParam;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public void setAcceptCharset(String acceptCharset) {
        this.acceptCharset = acceptCharset;
    }
}
