/*
 * Token contract built around OAuth2Authentication. The create methods take an authentication
 * carrying the account and app and return the issued token info. The load methods and
 * getAccountIdByToken take one carrying the token and return the stored authentication or its
 * account id.
 */
package kd.bos.service.authorize.token;

import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

/**
 * 令牌存储：签发应用令牌（第三方应用）与访问令牌（第三方应用下的用户），按令牌取回认证；
 * 未知或过期的令牌返回失败结果（401）
 */
public interface AccessTokenService {

    ApiCommonResult<String> getAccountIdByToken(OAuth2Authentication authentication);

    ApiCommonResult<AccessTokenInfo> createAppToken(OAuth2Authentication authentication);

    ApiCommonResult<AccessTokenInfo> createAccessToken(OAuth2Authentication authentication);

    ApiCommonResult<OAuth2Authentication> loadAppAuthentication(OAuth2Authentication authentication);

    ApiCommonResult<OAuth2Authentication> loadAuthentication(OAuth2Authentication authentication);
}
