/*
 * Validates an access token by asking the access-token service to load its authentication. It then
 * checks the result against the account and app the request names, and resolves the app id.
 */
package kd.bos.openapi.base.security.auth.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

/**
 * 访问令牌认证（OpenApiAuth 1）：令牌须由令牌服务签发、未过期，属于该数据中心下启用的第三方应用
 */
public class AccessTokenAuthCheckServiceImpl implements AuthCheckService {

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        OAuth2Authentication query = new OAuth2Authentication();
        AccessTokenInfo token = new AccessTokenInfo();
        token.setToken(authInfo.getAccessToken());
        query.setToken(token);
        // An empty token skips the service call and fails with a null message.
        ApiCommonResult<OAuth2Authentication> loaded = StringUtil.isEmpty(authInfo.getAccessToken()) ? null
                : ApiSecurityFactory.getAccessTokenService().loadAuthentication(query);
        if (loaded == null || !loaded.getStatus() || loaded.getData() == null) {
            return AuthResult.fail(loaded == null ? null : loaded.getMessage());
        }
        OAuth2Authentication authentication = loaded.getData();
        String accountId = authentication.getAccountId();
        // Each comparison runs only when the request supplies that value. A request without an
        // account id or app number accepts whatever the token carries.
        if (StringUtil.isNotEmpty(authInfo.getAccountId()) && !authInfo.getAccountId().equals(accountId)
                || StringUtil.isNotEmpty(authInfo.getThirdAppNumber()) && !authInfo.getThirdAppNumber().equals(authentication.getThirdAppNumber())) {
            return AuthResult.fail(ResManager.loadKDString("令牌不属于该数据中心或第三方应用。", "AccessTokenAuthCheckServiceImpl_0",
                    ResSystemType.BASE.getType()));
        }
        // The app id is looked up from the token's app number and account, not from the request.
        Long thirdId = ThirdAppSecurityUtil.getThirdIdByNum(authentication.getThirdAppNumber(), accountId);
        if (thirdId == null) {
            return AuthResult.fail(String.format(ResManager.loadKDString("第三方应用%s不存在或未启用。", "AccessTokenAuthCheckServiceImpl_1",
                    ResSystemType.BASE.getType()), authentication.getThirdAppNumber()));
        }
        // On success the account, app and user all come from the token.
        return AuthResult.success(accountId, thirdId, authentication.getThirdAppNumber(), authentication.getUserId());
    }
}
