/*
 * Issues an access token for /oauth2/getToken. It reads client_id, client_secret, username and
 * accountId from the parameters, and checks that the data center exists and is the one of the
 * current request. It then authenticates the app by its stored AccessToken secret, resolves the
 * user, and checks that user against the app's agent list. Only then does it ask the shared access
 * token service to create the token, and it returns the token's value and expiry. Each failing
 * step throws an OpenApiException with its own error code, so no token is created unless every
 * check passes.
 */
package kd.bos.openapi.base.security.token;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiAuthConstant;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.openapi.security.oauth.token.ApiTokenService;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;
import kd.bos.util.PasswordEncryptUtil;

/**
 * /kapi/oauth2/getToken：第三方应用（client_id 为应用编码，client_secret 为其 AccessToken 认证密钥）
 * 为数据中心 accountId 下的用户 username 取访问令牌；启用代理用户控制的应用只能为其代理用户取令牌
 */
public class ApiTokenServiceImpl implements ApiTokenService {

    public static final String VERSION = "1.0";

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public OpenApiResult accessToken(String apiUrl, Map<String, Object> params) {
        // Any other URL is answered as not found, so this service serves only this one path.
        if (!"/oauth2/getToken".equals(apiUrl)) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "Cannot found OpenAPI(or disabled), url:%s", apiUrl);
        }
        String clientId = param(params, ApiAuthConstant.CLIENT_ID);
        String secret = param(params, ApiAuthConstant.CLIENT_SECRET);
        String userName = param(params, ApiAuthConstant.USER_NAME);
        String accountId = param(params, ApiAuthConstant.ACCOUNT_ID);
        // The account must both exist and equal the request context's account, so a token cannot
        // be issued for a data center other than the one the call arrived in.
        if (AccountUtils.getAccountById(accountId) == null || !accountId.equals(RequestContext.get().getAccountId())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("数据中心%s不存在。", "ApiTokenServiceImpl_1",
                    ResSystemType.BASE.getType()), accountId);
        }
        // Because && binds tighter than ||, the check below fails when the app is missing or
        // disabled, when it has no secret, or when the secret matches neither the stored value nor
        // its salted digest.
        Open3rdappsDto app = ThirdAppSecurityUtil.getThirdByNum(clientId, accountId);
        // 界面保存的是加盐的摘要，直接写入的可能是原文
        if (app == null || StringUtil.isEmpty(app.getAccessToken()) || !app.getAccessToken().equals(secret)
                && !app.getAccessToken().equals(PasswordEncryptUtil.getEncryptePasswordWithSalt(secret))) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, ResManager.loadKDString("第三方应用%s不存在、未启用或密钥错误。",
                    "ApiTokenServiceImpl_2", ResSystemType.BASE.getType()), clientId);
        }
        Long userId = ThirdAppSecurityUtil.getUserIdByName(accountId, userName);
        // By the same precedence, this fails when the user is unknown, or when agent control is on
        // and the user is not in the agent list.
        if (userId == null || !app.isAllowAllUser() && !app.getAgentUserIdList().contains(userId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误：username：%s用户无效或不是应用的代理用户。",
                    "ApiTokenServiceImpl_3", ResSystemType.BASE.getType()), userName);
        }
        OAuth2Authentication authentication = new OAuth2Authentication();
        authentication.setAccountId(accountId);
        authentication.setThirdAppNumber(app.getNumber());
        authentication.setUserId(userId);
        authentication.setUserName(userName);
        ApiCommonResult<AccessTokenInfo> token = ApiSecurityFactory.getAccessTokenService().createAccessToken(authentication);
        if (!token.getStatus()) {
            throw new OpenApiException(ApiErrorCode.HTTP_UNAUTHORIZED, token.getMessage());
        }
        // LinkedHashMap keeps access_token before expire_time in the response data.
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put(ApiAuthConstant.ACCESS_TOKEN, token.getData().getToken());
        data.put("expire_time", token.getData().getExpireTime());
        return OpenApiResult.builder().success(data);
    }

    /**
     * Returns the parameter's string form. A missing value, or one whose toString is empty, throws
     * Data_Invalid naming the key.
     */
    private static String param(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value == null || StringUtil.isEmpty(value.toString())) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求参数错误: %1$s为空。", "ApiTokenServiceImpl_0",
                    ResSystemType.BASE.getType()), key);
        }
        return value.toString();
    }
}
