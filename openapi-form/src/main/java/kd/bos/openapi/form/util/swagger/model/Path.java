/*
 * Bean for one URL path entry, with a shared summary and description and slots for the GET and
 * POST operations only; other methods have no field here.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * 一个地址上的接口，按请求方式
 */
public class Path {

    private String summary;
    private String description;
    private Operation get;
    private Operation post;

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

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }
}
