/*
 * Serializable description of one custom API method, built through setters. It carries an
 * HttpMethod constant and separate lists for request parameters, response parameters, headers and
 * error codes. The setters store the caller's list itself rather than a copy, so later changes to
 * that list show through the getters. Every field, lists included, starts as null.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.constant.HttpMethod;

/**
 * 自定义API的一个方法：编码、名称、请求方式、请求与响应参数、请求头与错误码
 */
public class CustomApiInfo implements Serializable {

    private static final long serialVersionUID = 6436087066146624187L;

    private String number;
    private String name;
    private HttpMethod httpMethod;
    /**
     * Each request or response entry may hold nested parameters in its own childList, so these
     * lists are the top of a parameter tree.
     */
    private List<CustomApiParam> request;
    private List<CustomApiParam> response;
    private List<CustomApiHeader> headers;
    private List<CustomApiErrorCode> errorCodes;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CustomApiParam> getRequest() {
        return request;
    }

    public void setRequest(List<CustomApiParam> request) {
        this.request = request;
    }

    public List<CustomApiParam> getResponse() {
        return response;
    }

    public void setResponse(List<CustomApiParam> response) {
        this.response = response;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public List<CustomApiHeader> getHeaders() {
        return headers;
    }

    public void setHeaders(List<CustomApiHeader> headers) {
        this.headers = headers;
    }

    public List<CustomApiErrorCode> getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(List<CustomApiErrorCode> errorCodes) {
        this.errorCodes = errorCodes;
    }
}
