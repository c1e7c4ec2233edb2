/*
 * Verifies a digest-signed request. It resolves the app and the user named in the headers, then
 * checks the signature over body, timestamp and nonce with the app's digest key.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiAuthConstant;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 摘要认证（OpenApiAuth 2）：client_id 为启用摘要认证的第三方应用，请求头 timestamp（毫秒）、nonce、digest，
 * digest 为以应用的摘要密钥对 请求体 + timestamp + nonce 的签名（SignService）。调用用户为请求头 username，
 * 应用启用代理用户控制时须为其代理用户
 */
public class DigestAuthCheckServiceImpl implements AuthCheckService {

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // Missing headers become an empty map, so absent values reach the lookups as null instead
        // of throwing.
        Map<String, String> headers = authInfo.getHeaders() == null ? Collections.emptyMap() : authInfo.getHeaders();
        Open3rdappsDto app = ThirdAppSecurityUtil.getThirdByNum(authInfo.getThirdAppNumber(), authInfo.getAccountId());
        Long userId = ThirdAppSecurityUtil.getUserIdByName(authInfo.getAccountId(), headers.get(ApiAuthConstant.USER_NAME));
        // Any failed condition gives the same message. The agent-user test applies only when the
        // app does not allow all users, and a null body is verified as an empty string.
        if (app == null || !app.isDigestAuthEnable() || StringUtil.isEmpty(app.getDigestSignKey())
                || userId == null || !app.isAllowAllUser() && !app.getAgentUserIdList().contains(userId)
                || !ApiSecurityFactory.getSignService().verify(app.getDigestSignKey(), authInfo.getBody() == null ? "" : authInfo.getBody(),
                headers.get(ApiAuthConstant.TIMESTAMP), headers.get(ApiAuthConstant.NONCE), headers.get("digest"))) {
            return AuthResult.fail(ResManager.loadKDString("摘要认证未通过。", "DigestAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        // The app id comes from the loaded app, and the user id from the username header.
        return AuthResult.success(authInfo.getAccountId(), app.getFid(), app.getNumber(), userId);
    }
}
