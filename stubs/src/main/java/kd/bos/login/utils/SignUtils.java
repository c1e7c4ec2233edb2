// Stand-in for the host platform: signing helpers of the login service.
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignUtils {

    /** The format of signed timestamps. */
    public static final String SIGNATUR_TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * HMAC-SHA256 of the UTF-8 content under the UTF-8 key, as lower-case hex.
     */
    public static String HMACSHA256StrByKey(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
