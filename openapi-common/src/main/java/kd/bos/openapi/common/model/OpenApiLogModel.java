/*
 * Mutable record of one API call for the operation log. It holds where the call went (url, API id
 * and number, cloud, app, business object), how it ended (HTTP status, success flag, error code
 * and message), what it cost in time, and the raw request and response text. It is filled through
 * setters and is the type that OpenApiDataService.writeApiOperationLog takes.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;

/**
 * 一次接口调用的操作日志
 */
public class OpenApiLogModel implements Serializable {

    /**
     * Fixed serial version, so instances serialized before a recompile can still be read as long
     * as the field set stays compatible.
     */
    private static final long serialVersionUID = -7408842275043120521L;

    private String url;
    /**
     * Boxed, so it stays null until set. The int and boolean fields instead read 0 and false if
     * never set, which makes an unfilled log look like a failed call with HTTP status 0.
     */
    private Long apiId;
    private String apiNumber;
    private String cloudId;
    private String appId;
    private String bizObject;
    private int httpStatus;
    /**
     * Success flag, independent of httpStatus; nothing in this class keeps the two consistent.
     */
    private boolean status;
    private String errorCode;
    private String errMsg;
    private int timeCost;
    private int modelTimeCost;
    private boolean signAuth;
    /**
     * Request and response are stored as whole strings, with no size limit in this class.
     */
    private String request;
    private String response;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getTimeCost() {
        return timeCost;
    }

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public int getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(int modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }

    public boolean isSignAuth() {
        return signAuth;
    }

    public void setSignAuth(boolean signAuth) {
        this.signAuth = signAuth;
    }

    public String getRequest() {
        return request;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
