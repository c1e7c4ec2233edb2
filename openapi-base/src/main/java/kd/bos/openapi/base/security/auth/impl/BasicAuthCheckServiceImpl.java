/*
 * Checks HTTP Basic credentials. It decodes the Authorization header and resolves the app and the
 * named user. It then scans the app's basic-auth rows for an enabled row of type 0 for that user
 * whose derived key equals the supplied password.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.security.ApiAuthConstant;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;

/**
 * 基本认证（OpenApiAuth 4）：client_id 为启用基本认证的第三方应用，请求头 Authorization 为 "Basic " + Base64(用户名:密钥)。
 * 用户须有启用的基本认证行（类型 0），密钥为界面显示的密钥：以该行的基础密钥对 accountId 的签名
 */
public class BasicAuthCheckServiceImpl implements AuthCheckService {

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        // The header is looked up under the lower-case key, so the headers map must be keyed in
        // lower case.
        String authorization = authInfo.getHeaders() == null ? null : authInfo.getHeaders().get("authorization");
        String[] user = authorization == null || !authorization.startsWith(ApiAuthConstant.BASIC + " ") ? new String[0]
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        Long thirdId = ThirdAppSecurityUtil.getThirdIdByNum(authInfo.getThirdAppNumber(), authInfo.getAccountId());
        DynamicObject third = ThirdAppSecurityUtil.loadThird(thirdId);
        Open3rdappsDto app = ThirdAppSecurityUtil.toDto(third);
        Long userId = user.length < 2 ? null : ThirdAppSecurityUtil.getUserIdByName(authInfo.getAccountId(), user[0]);
        // Order matters here. user[1] and the row scan are reached only after app, the basic-auth
        // flag and userId have passed, and userId is non-null only when the split gave two parts.
        if (app == null || !app.isBasicAuthEnable() || userId == null
                || third.getDynamicObjectCollection("entryentity_basicauth").stream().noneMatch(row -> "0".equals(row.getString("type"))
                        && row.getBoolean("basicstatus") && userId.equals(row.getLong("agentuserid_id")) && MessageDigest.isEqual(user[1].getBytes(StandardCharsets.UTF_8),
                        EncryptUtil.genSignWithAccountId(EncryptUtil.decode(row.getString("basesigncode")), authInfo.getAccountId()).getBytes(StandardCharsets.UTF_8)))) {
            return AuthResult.fail(ResManager.loadKDString("基本认证未通过。", "BasicAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        return AuthResult.success(authInfo.getAccountId(), thirdId, app.getNumber(), userId);
    }
}
