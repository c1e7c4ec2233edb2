/*
 * Collects a 1.0 service's outcome in an OpenApiResult that starts as a success with no data.
 * success and fail overwrite the status and the error code, and the last call wins. end writes the
 * result through ResultProcessUtil with no content type, then logs the response headers and the
 * written text.
 */
package kd.bos.kcf.message;

import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.WebApiLog;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * 1.0 服务响应：success/fail 设置返回结果，end 按统一报文写出（只写一次）
 */
public class KCFResponse {

    private final HttpServletResponse response;
    private final OpenApiResult result = OpenApiResult.builder().success(null);
    private boolean ended;

    public KCFResponse(HttpServletResponse response) {
        this.response = response;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void success(Object data) {
        result.setStatus(true);
        result.setErrorCode("0");
        result.setData(data);
    }

    public void fail(String message, String errorCode) {
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
    }

    public void end() {
        if (ended) {
            return;
        }
        // The flag is set before writing, so if writing throws, a later end call does not try
        // again.
        ended = true;
        String text = ResultProcessUtil.processResultHandler(null, result, response);
        WebApiLog.respHeadersWriteLog(response);
        WebApiLog.respContentWriteLog(text);
    }
}
