/*
 * An immutable request envelope: every field is final, set once by the constructor, and there are
 * no setters. T is the request data type; the services here use Map<String, Object>.
 */
package kd.bos.openapi.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 一次接口请求：请求地址、查询参数、接口数据、请求数据与请求头
 */
public class OpenApiRequest<T> implements Serializable {

    private static final long serialVersionUID = 8840118640379152290L;

    private final String requestUrl;
    private final Map<String, String> queryStringMap;
    private final ServiceApiData apiData;
    private final T data;
    private final Map<String, String> headers;

    /**
     * Stores each argument as passed, without null checks or copies, so the caller's maps stay
     * shared with this object.
     */
    public OpenApiRequest(String requestUrl, Map<String, String> queryStringMap, ServiceApiData apiData, T data, Map<String, String> headers) {
        this.requestUrl = requestUrl;
        this.queryStringMap = queryStringMap;
        this.apiData = apiData;
        this.data = data;
        this.headers = headers;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public Map<String, String> getQueryStringMap() {
        return queryStringMap;
    }

    public ServiceApiData getApiData() {
        return apiData;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
