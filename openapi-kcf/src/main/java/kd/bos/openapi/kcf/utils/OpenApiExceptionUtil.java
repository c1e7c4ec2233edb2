/*
 * Turns throwables into failure results and HTTP statuses. handleException builds a logged
 * OpenApiResult and applies the flow-limit override. handleAuthException rewrites an auth result's
 * code, sets the response status through toHttpStatus, and copies code, message and status into
 * the auth context.
 */
package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 异常转为返回结果：错误码取 OpenApiException 的错误码，其他异常为500，限流异常为429
 */
public class OpenApiExceptionUtil {

    private static final Log log = LogFactory.getLog(OpenApiExceptionUtil.class);

    public static OpenApiResult handleException(Throwable ex) {
        // For a null ex the instanceof check is false, so the code becomes 500, and the message
        // and class name below stay null.
        String errorCode = ex instanceof OpenApiException ? ((OpenApiException) ex).getCode()
                : String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode());
        String message = getExceptionMessage(ex);
        String name = ex == null ? null : ex.getClass().getCanonicalName();
        // Flow-limit exceptions are recognized by class name text: any class whose canonical name
        // contains ArmorException, in any package, gets 429 and a fixed message, even over an
        // OpenApiException code. getCanonicalName can be null for anonymous or local classes,
        // hence the null check.
        if (name != null && name.contains("ArmorException")) {
            errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
            message = "Too many request, Flow Limit is exceed.";
        }
        // Every failure is logged at error level, the 429 case included.
        log.error("OpenAPI-Exception(errorLog):" + message, ex);
        OpenApiResult result = new OpenApiResult();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public static String getExceptionMessage(Throwable ex) {
        return ex == null ? null : DataUtil.getMessage(ex);
    }

    /**
     * 认证失败：结果的错误码改为异常的错误码，设置http状态，并记入认证上下文供认证日志使用
     */
    public static void handleAuthException(Throwable ex, HttpServletResponse response, ApiCommonResult result) {
        if (ex instanceof OpenApiException) {
            result.setCode(((OpenApiException) ex).getCode());
        }
        // A code that is not a 4xx/5xx number, such as "0" or "905", gives 0 and leaves the
        // response status untouched.
        int status = toHttpStatus(result.getCode());
        if (status > 0) {
            response.setStatus(status);
        }
        OpenApiAuthContext context = OpenApiAuthContext.getContext();
        if (context != null) {
            context.addParamExt("errorCode", result.getCode());
            context.addParamExt("errorMsg", result.getMessage());
            // httpStatus is recorded even when it is 0.
            context.addParamExt("httpStatus", status);
        }
    }

    /**
     * 4xx/5xx 的错误码即http状态，其他为0
     */
    public static int toHttpStatus(String errorCode) {
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a null code maps to 0;
            // e.g. "429" gives 429, and "600" or "abc" give 0.
            int code = Integer.parseInt(errorCode);
            return code >= 400 && code < 600 ? code : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
