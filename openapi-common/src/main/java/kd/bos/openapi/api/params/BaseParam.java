/*
 * Root of every operation parameter class here. request is final and set only by the constructor,
 * so each subclass must pass its request to super; formId and plugins are mutable and null until
 * set.
 */
package kd.bos.openapi.api.params;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 标准操作服务的参数：请求、业务对象与插件类名，P为插件类型
 */
public class BaseParam<P extends ApiPlugin> implements Serializable {

    private static final long serialVersionUID = -2514307781437628370L;

    private final OpenApiRequest<Map<String, Object>> request;
    private String formId;
    /**
     * Holds class names as strings, not plugin instances.
     */
    private List<String> plugins;

    public BaseParam(OpenApiRequest<Map<String, Object>> request) {
        this.request = request;
    }

    public OpenApiRequest<Map<String, Object>> getRequest() {
        return request;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins;
    }
}
