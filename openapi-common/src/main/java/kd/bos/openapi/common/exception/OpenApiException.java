/*
 * Builds its message and cause from the constructor arguments. format applies String.format only
 * when arguments are given. When no explicit cause is passed, the last argument becomes the cause
 * if it is a Throwable. getCode then exposes the status string of the error code.
 */
package kd.bos.openapi.common.exception;

import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

/**
 * OpenAPI异常，携带错误码；消息带参数时按String.format格式化
 */
public class OpenApiException extends KDException {

    private static final long serialVersionUID = 6029271467284735541L;

    private final ApiErrorCode errorCode;

    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        this(null, errorCode, message, args);
    }

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        super(format(message, args), cause != null ? cause : lastThrowable(args));
        this.errorCode = errorCode;
    }

    public String getCode() {
        // A null error code gives null; Data_Duplicate gives "409".
        return errorCode == null ? null : errorCode.getStatusCode();
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            // For example, ("bad %s", "x") gives "bad x", and surplus arguments are ignored. A
            // malformed pattern, a missing argument or a mismatched one such as "%d" with "x"
            // makes String.format throw, and the raw message is kept instead.
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    private static Throwable lastThrowable(Object... args) {
        // Only the last argument is checked, and it is still passed to format as well.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
