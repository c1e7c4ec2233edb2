/*
 * Backs OpenApiAuthService. auth dispatches to the AuthCheckService for the auth type and turns
 * exceptions into failed results. Third-party app id and DTO lookups go to ThirdAppSecurityUtil,
 * and user info is read for the center and language of the current OpenApiAuthContext.
 * getAccountIdByToken unwraps old-style prefixed tokens, asks the AccessTokenService for the
 * account id, and falls back to the token text before its first underscore.
 */
package kd.bos.openapi.base.security.api.impl;

import com.alibaba.fastjson.JSON;

import java.util.Base64;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.LoginUserService;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.auth.impl.AuthHandleServiceFactory;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiAuthContext;
import kd.bos.openapi.security.auth.OpenApiAuthService;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AccessTokenInfo;
import kd.bos.service.authorize.model.ApiCommonResult;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.OAuth2Authentication;

import org.apache.commons.lang3.RandomUtils;

/**
 * Description: OpenApi模块与IdentityCenter、AccessTokenService对接业务接口实现类
 *
 */
public class OpenApiAuthServiceImpl implements OpenApiAuthService {

    private static final Log log = LogFactory.getLog(ApiAuthServiceImpl.class);

    @Override
    public AuthResult auth(AuthInfo authInfo) {
        String traceId = "traceId:";
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            // The real trace id is added only when the log switch is on. Otherwise error messages
            // carry just the bare "traceId:" prefix. Without a RequestContext, a random long is
            // appended instead.
            traceId = traceId + (RequestContext.get() == null ? RandomUtils.nextLong() + "" : RequestContext.get().getTraceId());
        }
        AuthResult authResult = null;
        try {
            if (ApiSecurityFactory.isSecurityLogOpen()) {
                log.info("--------OpenApiAuthServiceImpl " + traceId + " params:" + JSON.toJSONString(authInfo));
            }
            AuthCheckService authCheckService = AuthHandleServiceFactory.getInstance(authInfo.getAuthType());
            // An exception from the lookup or the check is caught and becomes a failed result with
            // the trace prefix, so the method always returns a result object.
            authResult = authCheckService.doAuthCheck(authInfo);
        } catch (Exception e) {
            String msg = traceId + " auth error:" + e.getMessage();
            log.error(msg, e);
            authResult = AuthResult.fail(msg);
        }
        if (ApiSecurityFactory.isSecurityLogOpen()) {
            log.info("--------OpenApiAuthServiceImpl " + traceId + " auth result:" + JSON.toJSONString(authResult));
        }
        if (!authResult.isStatus()) {
            log.warn("--------OpenApiAuthServiceImpl " + traceId + " auth result failed, message:" + authResult.getMessage());
        }
        return authResult;
    }

    @Override
    public Long getThirdIdByNum(String thirdAppNum, String accountId) {
       return ThirdAppSecurityUtil.getThirdIdByNum(thirdAppNum,accountId);
    }

    @Override
    public Open3rdappsDto getThirdAppDtoByNum(String thirdAppNum, String accountId) {
        // Resolves the app id first, then fetches the DTO for that account and id pair.
        Long thirdId = ThirdAppSecurityUtil.getThirdIdByNum(thirdAppNum,accountId);
        return ThirdAppSecurityUtil.getThirdByAccountAndThirdId(accountId,thirdId);
    }

    @Override
    public Map<String, String> getUserInfoByUserName(String userName) {
        // Uses the center and language tag of the current OpenApiAuthContext, so a context must
        // already be set for this thread of work.
        return LoginUserService.getErpUserInfoByUserName(OpenApiAuthContext.getContext().getCurrentCenter(), userName,
                OpenApiAuthContext.getContext().getLang().getLangTag());
    }

    /**
     * 老版本token字符串以OPENAPIAUTH_开头，其后为Base64(URL)编码的真实token
     * @param token 新旧token参数
     * @return 账户Id
     */
    @Override
    public String getAccountIdByToken(String token) {
        String realToken = token;
        // For an old-style token, the prefix is removed and the rest is URL-safe Base64 decoded.
        // Any decoding error becomes a Data_Invalid OpenApiException with the invalid-token
        // message.
        if (token.startsWith("OPENAPIAUTH_")) {
            try {
                String oldTokenBase = token.substring("OPENAPIAUTH_".length());
                realToken = new String(Base64.getUrlDecoder().decode(oldTokenBase));
            } catch (Exception e) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("无效Token，请检查。", "ApiTokenServiceImpl_18",
                                ResSystemType.BASE.getType()));
            }
        }
        OAuth2Authentication oAuth2Authentication = new OAuth2Authentication();
        AccessTokenInfo accessTokenInfo = new AccessTokenInfo();
        accessTokenInfo.setToken(realToken);
        oAuth2Authentication.setToken(accessTokenInfo);
        // The token service's answer is accepted only when the result is non-null, its status is
        // true and its data is non-empty.
        ApiCommonResult<String> result = ApiSecurityFactory.getAccessTokenService().getAccountIdByToken(oAuth2Authentication);
        if(result != null && result.getStatus() && !StringUtil.isEmpty(result.getData())){
            return result.getData();
        }
        // The fallback takes the text before the first underscore, but only when that underscore
        // is not the first character. "abc_xyz" gives "abc", while "_xyz" or a token with no
        // underscore gives null.
        if(realToken.indexOf("_") > 0){
            return realToken.substring(0,realToken.indexOf("_"));
        }
        return null;
    }
}
