/*
 * Hands out one shared client whose two calls both go through send. send builds the URL from a
 * tenant configuration value plus a fixed path, then posts the DTO over the signed channel with
 * the current account id. A failed result becomes an OpenApiException carrying the service
 * message; otherwise the result data is returned. RequestContext must be set on the calling
 * thread, because send reads the tenant and account from it.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.service;

import kd.bos.context.RequestContext;
import kd.bos.open.res.util.OpenApiSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;

/**
 * 云端API资源服务的客户端：地址取配置项 OpenApi.ApiResourceServerUrl（可按租户配置），
 * 经资源服务的加密加签通道（OpenApiSecurityUtil）以当前数据中心的连接密钥调用
 */
public class ApiResourceServiceFactory {

    public static final String SERVER_URL = "OpenApi.ApiResourceServerUrl";
    public static final String URL_FIND_API_BY_PAGE = "kapi/v2/open/pub/apiresource/findApiByPage";
    public static final String URL_FIND_API = "kapi/v2/open/pub/apiresource/findApi";

    /**
     * A stateless anonymous client, so one instance is shared by all callers.
     */
    private static final ApiResourceClientService CLIENT = new ApiResourceClientService() {
        @Override
        public ApiResourceQueryResultDto findApiByPage(ApiResourceQueryDto query) {
            return send(query, URL_FIND_API_BY_PAGE, ApiResourceQueryResultDto.class);
        }

        @Override
        public ApiInfoResultDto findApi(ApiInfoDto apiInfo) {
            return send(apiInfo, URL_FIND_API, ApiInfoResultDto.class);
        }
    };

    public static ApiResourceClientService getApiResourceClientService() {
        return CLIENT;
    }

    private static <T> T send(Object dto, String path, Class<T> clazz) {
        RequestContext context = RequestContext.get();
        // An unconfigured tenant gets the empty default. It then becomes "/" plus the path, for
        // example "/kapi/v2/open/pub/apiresource/findApi".
        String url = McConfigUtil.getPropertyByTenantWithDefault(context.getTenantId(), SERVER_URL, "");
        // A slash is added only when the base lacks one, so a base with or without a trailing
        // slash yields exactly one slash before the path.
        CustomApiResult<T> result = OpenApiSecurityUtil.sendSignApiRequest(dto, (url.endsWith("/") ? url : url + "/") + path, clazz,
                context.getAccountId());
        if (!result.isStatus()) {
            // The message is passed as an argument to a "%s" pattern rather than used as the
            // pattern, so a percent sign in it is not read as a format directive.
            throw new OpenApiException(ApiErrorCode.ERROR, "%s", result.getMessage());
        }
        return result.getData();
    }
}
