/*
 * Authenticates a request by HMAC signature: it finds the enabled third-party app by number, turns
 * its record into a settings DTO, and asks the shared SignService to verify the body, timestamp,
 * nonce and signature headers against the app's signing key. A missing app, disabled signing,
 * blank key or failed verification all give the same localized failure result. On success the
 * result carries the account, the app's id and number, and the user id from the app's signing
 * agent row, which is null when no such row exists.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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
 * 签名认证（OpenApiAuth 5）：client_id 为启用签名认证的第三方应用，请求头 timestamp（毫秒）、nonce、signature，
 * signature 为以应用的签名密钥对 请求体 + timestamp + nonce 的签名（SignService）。调用用户为应用的签名认证代理用户
 */
public class SignAuthCheckServiceImpl implements AuthCheckService {

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // A request without headers is treated as an empty map, so each header lookup returns null
        // and verification fails instead of throwing.
        Map<String, String> headers = authInfo.getHeaders() == null ? Collections.emptyMap() : authInfo.getHeaders();
        Long thirdId = ThirdAppSecurityUtil.getThirdIdByNum(authInfo.getThirdAppNumber(), authInfo.getAccountId());
        DynamicObject third = ThirdAppSecurityUtil.loadThird(thirdId);
        Open3rdappsDto app = ThirdAppSecurityUtil.toDto(third);
        // A null body is signed as the empty string, so for an empty request the client must sign
        // only timestamp followed by nonce.
        if (app == null || !app.isSignAuthEnable() || StringUtil.isEmpty(app.getSignShaKey())
                || !ApiSecurityFactory.getSignService().verify(app.getSignShaKey(), authInfo.getBody() == null ? "" : authInfo.getBody(),
                headers.get(ApiAuthConstant.TIMESTAMP), headers.get(ApiAuthConstant.NONCE), headers.get("signature"))) {
            return AuthResult.fail(ResManager.loadKDString("签名认证未通过。", "SignAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        // 签名认证代理用户：类型为 1 的基本认证行，有多行时取最后一行
        DynamicObject signUser = third.getDynamicObjectCollection("entryentity_basicauth").stream().filter(row -> "1".equals(row.getString("type")))
                .reduce((first, second) -> second).orElse(null);
        return AuthResult.success(authInfo.getAccountId(), thirdId, app.getNumber(), signUser == null ? null : signUser.getLong("agentuserid_id"));
    }
}
