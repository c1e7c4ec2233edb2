/*
 * Writes an operation log entry for a failed authentication, taking the error code, message and
 * HTTP status from the current OpenApiAuthContext. It also exposes the header and parameter names
 * whose values must be masked before logging.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;

/**
 * 认证日志
 */
public class ApiAuthLogUtil {

    private static final Log log = LogFactory.getLog(ApiAuthLogUtil.class);

    /**
     * 记日志前要加密的请求头与参数名（区分大小写）
     */
    public static final Set<String> sensitizeFieldSet = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "access_token", "accesstoken", "accessToken", "jwt", "client_secret", "signature", "password",
            "Authorization", "authorization")));

    /**
     * 认证失败时按日志级别（api_log_level，none 不记）写接口操作日志，错误信息取自认证上下文
     */
    public static void writeAuthApiLog(String apiUrl, int timeCost) {
        try {
            OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
            OpenApiAuthContext context = OpenApiAuthContext.getContext();
            // Logging is skipped when there is no data service or no auth context, or when
            // api_log_level reads none.
            if (service == null || context == null || "none".equals(service.getSysParameter("api_log_level", "summary"))) {
                return;
            }
            OpenApiLogModel logModel = new OpenApiLogModel();
            logModel.setUrl(apiUrl);
            logModel.setTimeCost(timeCost);
            logModel.setStatus(false);
            // String.valueOf turns a missing error code into the text null, whereas a missing
            // errorMsg becomes an empty string.
            logModel.setErrorCode(String.valueOf(context.getParamExt("errorCode")));
            Object errMsg = context.getParamExt("errorMsg");
            logModel.setErrMsg(errMsg == null ? "" : errMsg.toString());
            Object httpStatus = context.getParamExt("httpStatus");
            // httpStatus is used only when stored as an Integer; any other type or a missing value
            // is logged as 0.
            logModel.setHttpStatus(httpStatus instanceof Integer ? (Integer) httpStatus : 0);
            // Signature authentication is recorded only when the openapiauth header value is
            // exactly the string 5.
            logModel.setSignAuth("5".equals(context.getHeaders().get("openapiauth")));
            service.writeApiOperationLog(apiUrl, logModel);
        } catch (Exception e) {
            log.error("OpenApi-An error occurred while writing the auth log:" + e.getMessage(), e);
        }
    }
}
