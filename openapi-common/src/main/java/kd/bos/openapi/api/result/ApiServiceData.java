/*
 * Has no setters; the static factories are the only code that fills the fields. of takes every
 * value explicitly.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 接口执行器的执行结果：是否成功、响应、模型耗时(毫秒)及失败时的异常
 */
public class ApiServiceData<T> implements Serializable {

    private static final long serialVersionUID = 3563329474616935184L;

    private boolean success;
    private OpenApiResponse<T> response;
    private int cost;
    private OpenApiException exception;

    public static <T> ApiServiceData<T> of(boolean success, OpenApiResponse<T> response, int cost, OpenApiException exception) {
        ApiServiceData<T> data = new ApiServiceData<>();
        data.success = success;
        data.response = response;
        data.cost = cost;
        data.exception = exception;
        return data;
    }

    /**
     * Builds a failure that carries only a response and a cost: success is false and exception is
     * null. Callers therefore cannot rely on exception being set whenever success is false.
     */
    public static <T> ApiServiceData<T> ofFalse(OpenApiResponse<T> response, int cost) {
        return of(false, response, cost, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public OpenApiResponse<T> getResponse() {
        return response;
    }

    public int getCost() {
        return cost;
    }

    public OpenApiException getException() {
        return exception;
    }
}
