/*
 * Bean for one response: its description and a map from content type to MediaType; stored in
 * Operation.responses under the status code.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.Map;

/**
 * 响应
 */
public class Response {

    private String description;
    private Map<String, MediaType> content;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
