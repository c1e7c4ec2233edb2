/*
 * Uniform response envelope serialized by fastjson. The JSONType orders fix the key order to
 * status, errorCode, message, data, regardless of declaration order. Builder holds no state, so
 * builder() can be called freely; the only factory it offers is success.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * 接口返回的统一报文 {status, errorCode, message, data}，成功时errorCode为"0"
 */
@JSONType(orders = {"status", "errorCode", "message", "data"})
public class OpenApiResult implements Serializable {

    private static final long serialVersionUID = 4472417207862640583L;

    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /** 成功的报文：status 为 true，errorCode 为"0" */
        public OpenApiResult success(Object data) {
            OpenApiResult result = new OpenApiResult();
            result.setStatus(true);
            // message stays null on success. With fastjson's default settings a null field is left
            // out of the output, so the message key is absent.
            result.setErrorCode("0");
            result.setData(data);
            return result;
        }
    }
}
