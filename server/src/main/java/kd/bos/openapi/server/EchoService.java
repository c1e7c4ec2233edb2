/*
 * A KCF service type whose meta phase runs the idempotency check and whose execute phase echoes
 * the request. The URL, method name, parsed query map and JSON body go into a LinkedHashMap, so
 * the success payload keeps that key order.
 */
package kd.bos.openapi.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 1.0 示例服务（route_path 中的 echo）：先做幂等校验，再原样返回地址、请求方式、查询参数和json请求体
 */
public class EchoService extends ServiceType {

    @Override
    public void meta(ServiceContext ctx) {
        // Checking idempotency is the only work meta does here.
        checkIdempotency(ctx);
    }

    @Override
    public void execute(ServiceContext ctx) {
        HttpServletRequest request = ctx.getRequest().getRequest();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("url", ctx.getApiUrl());
        data.put("method", ctx.getMethod().name());
        data.put("query", HttpParameterUtil.getQueryStringMap(request.getQueryString()));
        try {
            // readAllBytes loads the whole body into memory and decodes it as UTF-8, whatever the
            // request charset.
            String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A blank body is returned as null; a non-blank one must parse as JSON.
            data.put("body", StringUtil.isEmpty(body.trim()) ? null : OpenJsonUtil.fromJson(body));
        } catch (IOException | RuntimeException e) {
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString("请求体不是有效的json：%s", "EchoService_0", ResSystemType.KCF.getType()), e.getMessage());
        }
        ctx.getResponse().success(data);
    }
}
