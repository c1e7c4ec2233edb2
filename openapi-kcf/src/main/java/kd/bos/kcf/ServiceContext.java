/*
 * Holds the state of one 1.0 service call. create wraps the servlet request and response in
 * KCFRequest and KCFResponse, keeps the config and HTTP method, and computes the API address from
 * the request once. ServiceRuntime uses that address to choose the service, then passes this same
 * context to the service's meta and execute steps. Those steps can add entries to envVars and set
 * the OpenApiData. Every field except openApiData is fixed at construction.
 */
package kd.bos.kcf;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.message.KCFRequest;
import kd.bos.kcf.message.KCFResponse;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.ApiDataUtil;

/**
 * 1.0 服务调用的上下文：请求、响应、环境变量与接口数据
 */
public class ServiceContext {

    private final KCFRequest request;
    private final KCFResponse response;
    private final KCFConfig config;
    private final HttpMethod method;
    private final String apiUrl;
    /**
     * getEnvVars returns this map itself, so callers add variables in place; it is a plain HashMap
     * shared by whoever holds the context.
     */
    private final Map<String, String> envVars = new HashMap<>();
    private OpenApiData openApiData;

    private ServiceContext(HttpServletRequest req, HttpServletResponse resp, KCFConfig config, HttpMethod method) {
        this.request = new KCFRequest(req);
        this.response = new KCFResponse(resp);
        this.config = config;
        this.method = method;
        this.apiUrl = ApiDataUtil.getApiUrl(req);
    }

    public static ServiceContext create(HttpServletRequest req, HttpServletResponse resp, KCFConfig config, HttpMethod method) {
        return new ServiceContext(req, resp, config, method);
    }

    public KCFRequest getRequest() {
        return request;
    }

    public KCFResponse getResponse() {
        return response;
    }

    public KCFConfig getConfig() {
        return config;
    }

    public HttpMethod getMethod() {
        return method;
    }

    /**
     * kapi 之后的地址，如 /sys/bd_material/save
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public Map<String, String> getEnvVars() {
        return envVars;
    }

    public OpenApiData getOpenApiData() {
        return openApiData;
    }

    public void setOpenApiData(OpenApiData openApiData) {
        this.openApiData = openApiData;
    }
}
