/*
 * Stamps the handler's class name on the response header, optionally swaps the service result for
 * an echo of the request parameters, then passes whichever result remains to
 * ResultProcessUtil.processResult in both cases.
 */
package kd.bos.openapi.server;

import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.result.ResultHandler;
import kd.bos.openapi.kcf.result.ResultProcessUtil;

/**
 * 测试用结果处理（系统属性 OpenApi.ResultHandlerClass）：标记响应头 result-handler；
 * 带请求头 echo 的调用以解析后的请求参数作为 data 写出
 */
public class EchoResultHandler implements ResultHandler {

    @Override
    public void handleResult(ApiServiceData<Object> apiServiceData, HttpServletResponse response) {
        // Set first, because a servlet response ignores headers added after it has been committed.
        response.setHeader("result-handler", getClass().getSimpleName());
        if (OpenApiContext.getRequest().getHeader("echo") != null) {
            // The incoming result is dropped, not merged, so an echo answer carries only the
            // parsed request parameters.
            apiServiceData = ApiServiceData.of(true, new OpenApiResponse<>(ParameterHelper.getRequestParameter(), null), 0, null);
        }
        ResultProcessUtil.processResult(apiServiceData);
    }
}
