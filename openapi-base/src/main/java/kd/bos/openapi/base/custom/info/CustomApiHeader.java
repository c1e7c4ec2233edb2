/*
 * Serializable holder for one request header that a custom API documents: its name, a description
 * and an example value, all plain strings that stay null until their setters run.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;

/**
 * 自定义API的请求头
 */
public class CustomApiHeader implements Serializable {

    private static final long serialVersionUID = 2409158707421346129L;

    private String name;
    private String desc;
    private String example;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }
}
