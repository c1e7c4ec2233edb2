/*
 * Plain bean for the document's title, description and version, written as the info block of
 * SwaggerModel; every field stays null until set.
 */
package kd.bos.openapi.form.util.swagger.model;

/**
 * 文档信息
 */
public class Info {

    private String title;
    private String description;
    private String version;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
