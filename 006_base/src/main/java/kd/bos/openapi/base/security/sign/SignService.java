package kd.bos.openapi.base.security.sign;

/**
 * 请求验签与响应加签
 */
public interface SignService {
}
