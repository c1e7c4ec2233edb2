/*
 * Runs one 1.0 service call from start to end. It logs the request headers and body, finds the
 * service class for the API address through KCFRouter and instantiates it. It then calls
 * initialize, meta and execute in that order before ending the response, which writes the reply
 * and logs it.
 */
package kd.bos.kcf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.kcf.router.KCFRouter;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.utils.ApiUtil;

/**
 * 1.0 服务执行：按地址找到路由注册的 ServiceType，依次 initialize、meta、execute，最后写出响应；请求与响应记入 WebApiLog
 */
public class ServiceRuntime {

    public static void execute(ServiceContext ctx) {
        HttpServletRequest req = ctx.getRequest().getRequest();
        WebApiLog.reqHeadersWriteLog(req);
        try {
            // The whole input stream is read here for the log, so it is consumed before the
            // service runs; an IOException is reported as HTTP_BAD_REQUEST.
            WebApiLog.reqContentWriteLog(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, "Read request error: %s", e.getMessage());
        }
        Class<?> serviceClass = KCFRouter.getServiceClass(ctx.getApiUrl());
        if (serviceClass == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, ResManager.loadKDString("未找到服务：%s",
                    "ServiceRuntime_0", ResSystemType.KCF.getType()), ctx.getApiUrl());
        }
        // The registered class must implement ServiceType, otherwise this cast throws
        // ClassCastException.
        ServiceType service = (ServiceType) ApiUtil.newInstance(serviceClass);
        service.initialize(ctx.getConfig());
        service.meta(ctx);
        service.execute(ctx);
        // end writes only once, so a service that already ended the response does not get a second
        // body.
        ctx.getResponse().end();
    }
}
