/*
 * Only four statuses are listed. Unlike ApiErrorCode, the status is held as an int.
 */
package kd.bos.openapi.common.constant;

/**
 * 返回给调用方的http状态
 */
public enum HttpStatus {
    NOT_FOUND(404),
    NOT_ALLOWED(405),
    TOO_MANY_REQUESTS_429(429),
    INTERNAL_SERVER_ERROR(500);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
