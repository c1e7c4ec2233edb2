/*
 * Root bean of the generated document: the openapi version text, info, servers, tags and paths by
 * URL path. Each field is a plain get/set pair with no defaults.
 */
package kd.bos.openapi.form.util.swagger.model;

import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3.0.3 文档；按属性名以JSON输出，空值不输出
 */
public class SwaggerModel {

    private String openapi;
    private Info info;
    private List<Server> servers;
    private List<Tag> tags;
    /**
     * Keys are the path strings, each mapped to one Path entry.
     */
    private Map<String, Path> paths;

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }
}
