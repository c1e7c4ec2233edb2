package kd.bos.openapi.base.security.encrypt;

/**
 * 请求与响应报文的加解密
 */
public interface EncryptService {
}
