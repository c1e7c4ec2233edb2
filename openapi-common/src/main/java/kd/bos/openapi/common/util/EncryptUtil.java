/*
 * Wraps the platform encrypter for storing secrets and uses SignUtils HMAC to derive keys. encode
 * and decode check isEncrypted first, so applying either one twice has the same effect as applying
 * it once.
 */
package kd.bos.openapi.common.util;

import java.security.SecureRandom;
import java.util.UUID;

import kd.bos.encrypt.EncrypterFactory;
import kd.bos.login.utils.SignUtils;

/**
 * 密钥的加解密与派生
 */
public class EncryptUtil {

    /**
     * 解密保存的密钥；null、空串与未加密的值原样返回
     */
    public static String decode(String code) {
        return StringUtil.isNotEmpty(code) && EncrypterFactory.getEncrypter().isEncrypted(code)
                ? EncrypterFactory.getEncrypter().decode(code) : code;
    }

    /**
     * 把基础密钥绑定到数据中心：以基础密钥对 accountId 做 HMAC-SHA256（小写十六进制）
     */
    public static String genSignWithAccountId(String baseCode, String accountId) {
        // Deterministic: the same base code and accountId always give the same key, unlike
        // genSign.
        return SignUtils.HMACSHA256StrByKey(accountId, baseCode);
    }

    /**
     * 加密要保存的密钥；null、空串与已加密的值原样返回
     */
    public static String encode(String code) {
        return StringUtil.isEmpty(code) || EncrypterFactory.getEncrypter().isEncrypted(code)
                ? code : EncrypterFactory.getEncrypter().encode(code);
    }

    /**
     * 为第三方应用的代理用户生成新的基础密钥：以随机串对 thirdId 与 userId 做 HMAC-SHA256，每次不同
     */
    public static String genSign(String thirdId, String userId) {
        // The random UUID key means each result cannot be reproduced, so the value must be stored
        // to be checked later.
        return SignUtils.HMACSHA256StrByKey(thirdId + "_" + userId, UUID.randomUUID().toString());
    }

    /**
     * 随机的 32 位字母数字密码
     */
    public static String generatePwCode() {
        // 56 characters: the letters and digits without I, O, l, o, 0 and 1.
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        return code.toString();
    }
}
