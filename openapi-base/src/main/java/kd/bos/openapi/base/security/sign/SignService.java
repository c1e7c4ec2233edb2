package kd.bos.openapi.base.security.sign;

/**
 * 请求验签与响应加签
 */
public interface SignService {

    /**
     * 以 key 对 content + timestamp + nonce 做 HMAC-SHA256，十六进制小写
     */
    String sign(String key, String content, String timestamp, String nonce);

    /**
     * 签名一致（不区分大小写），且 timestamp（毫秒）与当前时间相差在有效期内
     */
    boolean verify(String key, String content, String timestamp, String nonce, String signature);
}
