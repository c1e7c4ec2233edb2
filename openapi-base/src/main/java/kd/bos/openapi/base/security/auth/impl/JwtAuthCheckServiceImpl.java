/*
 * Checks and issues JSON Web Tokens for third-party apps. doAuthCheck splits the token into
 * header, payload and signature. It verifies the signature over "header.payload" with HS256 or
 * RS256, chosen by the app's sign type, and rejects tokens past exp. generateJWTToken builds an
 * HS256 token the same way in reverse. Both use the URL-safe unpadded Base64 encoding and the hmac
 * helper, so an issued token verifies under the shared-key path.
 */
package kd.bos.openapi.base.security.auth.impl;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.security.auth.AuthCheckService;
import kd.bos.openapi.base.security.sign.impl.SignServiceImpl;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.security.model.Open3rdappsDto;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;

/**
 * JWT认证（OpenApiAuth 3）：第三方应用用其JWT密钥签名，jwt_type 1 为 HS256（共享密钥），2 为 RS256（应用的公钥）。
 * 载荷中 exp（秒）过期的令牌不通过；用户为载荷中的 userId。
 */
public class JwtAuthCheckServiceImpl implements AuthCheckService {

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    @Override
    public AuthResult doAuthCheck(AuthInfo authInfo) {
        JwtInfo<?> jwtInfo = authInfo.getJwtInfo();
        // String.split drops trailing empty parts, so "a.b." gives two parts and fails; a
        // well-formed token gives exactly three.
        String[] parts = jwtInfo == null || jwtInfo.getJwt() == null ? new String[0] : jwtInfo.getJwt().split("\\.");
        Open3rdappsDto app = jwtInfo == null ? null : ThirdAppSecurityUtil.getThirdByNum(jwtInfo.getThirdAppNumber(), jwtInfo.getAccountId());
        if (parts.length != 3 || app == null || !app.isJwtAuthEnable()) {
            return AuthResult.fail(ResManager.loadKDString("JWT认证未通过。", "JwtAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        // The decoded payload is trusted only together with the signature check in the next
        // condition, and userId is read only on success.
        JSONObject payload = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        Long exp = payload.getLong("exp");
        // exp is in seconds and the clock in milliseconds, hence the factor 1000; a token without
        // exp does not expire here.
        if (!verify(app, parts[0] + "." + parts[1], parts[2]) || exp != null && exp * 1000 < System.currentTimeMillis()) {
            return AuthResult.fail(ResManager.loadKDString("JWT认证未通过。", "JwtAuthCheckServiceImpl_0", ResSystemType.BASE.getType()));
        }
        return AuthResult.success(jwtInfo.getAccountId(), app.getFid(), app.getNumber(), payload.getLong("userId"));
    }

    /**
     * 以应用的共享密钥（HS256）签发：载荷为 iss（应用编码）、accountId、iat 与一小时后的 exp
     */
    public <T> String generateJWTToken(JwtInfo<T> jwtInfo) {
        Open3rdappsDto app = ThirdAppSecurityUtil.getThirdByNum(jwtInfo.getThirdAppNumber(), jwtInfo.getAccountId());
        // Sign type 2 means RS256 with a public key, which cannot sign, so only shared-key apps
        // get tokens.
        if (app == null || !app.isJwtAuthEnable() || app.getJwtSignType() != null && app.getJwtSignType() == 2L) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "The third app %s has no JWT shared key.", jwtInfo.getThirdAppNumber());
        }
        long now = System.currentTimeMillis() / 1000;
        // The ordered JSONObject keeps the claims in insertion order. exp is iat plus 3600
        // seconds: iat 1000 gives exp 4600.
        JSONObject payload = new JSONObject(true).fluentPut("iss", app.getNumber()).fluentPut("accountId", jwtInfo.getAccountId())
                .fluentPut("iat", now).fluentPut("exp", now + 3600);
        String content = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(payload.toJSONString());
        return content + "." + ENCODER.encodeToString(hmac(app.getJwtShaKey(), content));
    }

    private static boolean verify(Open3rdappsDto app, String content, String signature) {
        // Any decoding, key or crypto exception makes verification return false instead of
        // propagating.
        try {
            byte[] sign = Base64.getUrlDecoder().decode(signature);
            // For RS256 the stored key is standard Base64 of an X.509 public key, while the
            // signature uses the URL-safe alphabet.
            if (app.getJwtSignType() != null && app.getJwtSignType() == 2L) {
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(app.getJwtShaKey()))));
                rsa.update(content.getBytes(StandardCharsets.UTF_8));
                return rsa.verify(sign);
            }
            return MessageDigest.isEqual(hmac(app.getJwtShaKey(), content), sign);
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] hmac(String key, String content) {
        try {
            return SignServiceImpl.hmac(key, content);
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "JWT sign error:%s", e.getMessage());
        }
    }

    private static String encode(String text) {
        return ENCODER.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
