/*
 * Several codes share one status; for example, Data_Duplicate and Data_Repeat_Execute both give
 * "409". A status string therefore cannot be mapped back to a single constant.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口错误码，statusCode即返回给调用方的错误代码
 */
public enum ApiErrorCode {
    ERROR("500"),
    Data_Invalid("400"),
    Data_NotFound("404"),
    Data_Duplicate("409"),
    Data_Repeat_Execute("409"),
    Data_UpdateFail("500"),
    PLUGIN_ERROR("500"),
    HTTP_BAD_REQUEST("400"),
    HTTP_UNAUTHORIZED("401"),
    HTTP_FORBIDDEN("403"),
    HTTP_NOT_FOUND("404"),
    HTTP_NOT_ALLOWED("405"),
    HTTP_NOT_ACCEPTABLE("406"),
    HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    ApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
