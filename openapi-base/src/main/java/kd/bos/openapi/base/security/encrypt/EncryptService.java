package kd.bos.openapi.base.security.encrypt;

/**
 * 请求与响应报文的加解密
 */
public interface EncryptService {

    /**
     * 以 key 加密，algorithm 为 AES 或 SM4（GCM 模式）；结果为 Base64(12字节iv + 密文)
     */
    String encrypt(String algorithm, String content, String key);

    String decrypt(String algorithm, String content, String key);
}
