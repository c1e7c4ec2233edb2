/*
 * Looks up a third-party app application record for an account. It builds a query holding the
 * account id, resolves the resource server base URL from tenant configuration, and sends the query
 * through OpenApiSecurityUtil.sendSignApiRequest with that account id. The CustomApiResult it gets
 * back is converted into an ApiCommonResult.
 */
package kd.bos.open.res.service.impl;

import kd.bos.context.RequestContext;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.model.ThirdAppApplyInfoDto;
import kd.bos.open.res.service.ThirdAppApplyClientService;
import kd.bos.open.res.util.OpenApiSecurityUtil;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 向资源服务器（地址取配置项 OpenApi.ResourceServerUrl，可按租户配置）加密、加签查询三方应用授权申请记录
 */
public class ThirdAppApplyClientServiceImpl implements ThirdAppApplyClientService {

    /**
     * Public, so other code such as OpenApiServer can check and set the same property key.
     */
    public static final String SERVER_URL = "OpenApi.ResourceServerUrl";

    @Override
    public ThirdAppApplyDto findThirdAppApply(String accountId) {
        ThirdAppApplyInfoDto thirdAppApply = new ThirdAppApplyInfoDto();
        thirdAppApply.setAccountId(accountId);
        // Only the data is returned, so a failure's code and message are dropped here.
        return findThirdAppApplyInfo(thirdAppApply).getData();
    }

    /**
     * 资源服务器没有该申请记录时返回失败结果
     */
    @Override
    public ApiCommonResult<ThirdAppApplyDto> findThirdAppApplyInfo(ThirdAppApplyInfoDto thirdAppApply) {
        RequestContext context = RequestContext.get();
        // With no request context the tenant id is null, and an unset property yields an empty
        // string.
        String url = McConfigUtil.getPropertyByTenantWithDefault(context == null ? null : context.getTenantId(), SERVER_URL, "");
        url = url.endsWith("/") ? url : url + "/";
        CustomApiResult<ThirdAppApplyDto> result = OpenApiSecurityUtil.sendSignApiRequest(thirdAppApply,
                url + ResourceClientUtil.CLIENT_URL, ThirdAppApplyDto.class, thirdAppApply.getAccountId());
        if (!result.isStatus()) {
            return ApiCommonResult.getFailResult(result.getErrorCode(), result.getMessage());
        }
        // Success is rewritten with code 0, while the message and data are carried over.
        ApiCommonResult<ThirdAppApplyDto> apply = ApiCommonResult.getSuccessResult("0", result.getMessage());
        apply.setData(result.getData());
        return apply;
    }
}
