package kd.bos.openapi.common.util;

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
        return SignUtils.HMACSHA256StrByKey(accountId, baseCode);
    }
}
