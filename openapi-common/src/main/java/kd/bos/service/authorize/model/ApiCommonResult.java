/*
 * Generic result wrapper with a success flag, a code, a message and optional data.
 * getSuccessResult and getFailResult both build it through of, and data stays null until setData
 * is called.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * 认证服务的统一返回
 */
public class ApiCommonResult<T> implements Serializable {

    private static final long serialVersionUID = -1529340513386185716L;

    private boolean status;
    private String code;
    private String message;
    private T data;

    public static <T> ApiCommonResult<T> getFailResult(String code, String message) {
        return of(false, code, message);
    }

    public static <T> ApiCommonResult<T> getSuccessResult(String code, String message) {
        return of(true, code, message);
    }

    /**
     * The type parameter is inferred at the call site; for example, ApiCommonResult<String> r =
     * getFailResult(code, msg).
     */
    private static <T> ApiCommonResult<T> of(boolean status, String code, String message) {
        ApiCommonResult<T> result = new ApiCommonResult<>();
        result.status = status;
        result.code = code;
        result.message = message;
        return result;
    }

    /**
     * Named getStatus rather than isStatus, unlike AuthResult.
     */
    public boolean getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
