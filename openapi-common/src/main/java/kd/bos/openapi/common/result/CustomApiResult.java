/*
 * Wraps an API response in a uniform envelope of success flag, error code, message and generic
 * payload, built through the two static factories or the setters.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkPublic;

/**
 * 接口返回统一格式对象
 */
@SdkPublic
@ApiModel
public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = -5183069904956760192L;

    /**
     * Defaults to true, so a result made with the no-arg constructor reports success until set
     * otherwise.
     */
    @NotNull
    @ApiParam(value = "状态：true - 成功, false - 失败", required = true)
    private boolean status = true;

    @ApiParam("错误代码")
    private String errorCode = "";

    @ApiParam("错误信息")
    private String message;

    @ApiParam("响应数据")
    private T data;

    /**
     * Leaves errorCode at its "" default and message null.
     */
    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setStatus(true);
        result.setData(data);
        return result;
    }

    /**
     * Leaves data null; T is inferred at the call site, so a failure can be returned wherever any
     * CustomApiResult<T> is expected.
     */
    public static <T> CustomApiResult<T> fail(String errorCode, String errorMessage) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(errorMessage);
        return result;
    }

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
