/*
 * Serializable holder for one custom API error code and its description, filled through setters;
 * both strings stay null until set.
 */
package kd.bos.openapi.base.custom.info;

import java.io.Serializable;

/**
 * 自定义API的错误码
 */
public class CustomApiErrorCode implements Serializable {

    private static final long serialVersionUID = -3975260618203713870L;

    private String code;
    private String desc;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
