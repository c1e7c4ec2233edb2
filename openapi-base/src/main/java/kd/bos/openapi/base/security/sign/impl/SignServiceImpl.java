/*
 * Signs and verifies requests with HMAC-SHA256 over the UTF-8 text of content, timestamp and
 * nonce, joined in that order and keyed by the UTF-8 bytes of the key. verify recomputes the
 * signature through sign and accepts it only when the timestamp lies within five minutes of the
 * server clock.
 */
package kd.bos.openapi.base.security.sign.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.openapi.base.security.sign.SignService;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class SignServiceImpl implements SignService {

    /**
     * 请求时间戳的有效期：5分钟
     */
    private static final long TIMESTAMP_VALID_MILLIS = 5 * 60 * 1000L;

    @Override
    public String sign(String key, String content, String timestamp, String nonce) {
        try {
            return HexFormat.of().formatHex(hmac(key, content + timestamp + nonce));
        } catch (GeneralSecurityException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "sign error:%s", e.getMessage());
        }
    }

    /**
     * 以 key 对 content 的 HmacSHA256
     */
    public static byte[] hmac(String key, String content) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean verify(String key, String content, String timestamp, String nonce, String signature) {
        // A missing or non-numeric timestamp becomes 0, which lies far outside the window, so such
        // requests fail. A stamp 300001 ms old fails and one 300000 ms old passes.
        long time = NumberUtils.toLong(timestamp, 0L);
        // The incoming signature is lowercased to match the lowercase hex from sign, and a null
        // nonce is joined as the text "null".
        return signature != null && Math.abs(System.currentTimeMillis() - time) <= TIMESTAMP_VALID_MILLIS
                && MessageDigest.isEqual(sign(key, content, timestamp, nonce).getBytes(StandardCharsets.UTF_8),
                signature.toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
    }
}
