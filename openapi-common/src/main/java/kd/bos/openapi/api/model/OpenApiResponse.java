/*
 * Immutable counterpart of OpenApiRequest: both fields are final and set once by the constructor,
 * and the header map is kept as passed, not copied.
 */
package kd.bos.openapi.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 接口执行器的返回：响应数据与要回写的响应头
 */
public class OpenApiResponse<T> implements Serializable {

    private static final long serialVersionUID = -1283064757120851936L;

    private final T data;
    private final Map<String, String> headers;

    public OpenApiResponse(T data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
