/*
 * Bean for one HTTP operation under a Path: summary, description, tag names, parameters, an
 * optional request body and responses by status code. Fields are plain get/set pairs with no
 * defaults, so each list and map stays null until set.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * 一个请求方式的接口：参数、请求体与按状态码的响应
 */
public class Operation {

    private String summary;
    private String description;
    private List<String> tags;
    private List<Parameter> parameters;
    private RequestBody requestBody;
    /**
     * Keys are status codes as text, e.g. "200", each mapped to its Response.
     */
    private Map<String, Response> responses;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public RequestBody getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    public Map<String, Response> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, Response> responses) {
        this.responses = responses;
    }
}
