/*
 * Bean mapping content type names, such as application/json, to their MediaType.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.Map;

/**
 * 请求体，按内容类型
 */
public class RequestBody {

    private Map<String, MediaType> content;

    public Map<String, MediaType> getContent() {
        return content;
    }

    public void setContent(Map<String, MediaType> content) {
        this.content = content;
    }
}
