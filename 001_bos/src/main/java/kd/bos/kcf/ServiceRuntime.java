package kd.bos.kcf;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.kcf.router.KCFRouter;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.utils.ApiUtil;

/**
 * 1.0 服务执行：按地址找到路由注册的 ServiceType，依次 initialize、meta、execute，最后写出响应
 */
public class ServiceRuntime {

    public static void execute(ServiceContext ctx) {
        WebApiLog.reqHeadersWriteLog(ctx.getRequest().getRequest());
        Class<?> serviceClass = KCFRouter.getServiceClass(ctx.getApiUrl());
        if (serviceClass == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, ResManager.loadKDString("未找到服务：%s",
                    "ServiceRuntime_0", ResSystemType.KCF.getType()), ctx.getApiUrl());
        }
        ServiceType service = (ServiceType) ApiUtil.newInstance(serviceClass);
        service.initialize(ctx.getConfig());
        service.meta(ctx);
        service.execute(ctx);
        ctx.getResponse().end();
    }
}
