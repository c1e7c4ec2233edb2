package kd.bos.openapi.security;

import kd.bos.openapi.common.result.OpenApiResult;

/**
 * 安全服务的提供者，通过 META-INF/services 注册；ApiSecurityFactory 初始化时加载
 */
public interface ApiSecurityService {

    /**
     * 接口的返回：调用的第三方应用对该接口（apiUrl 为 kapi 之后的地址）启用了加密策略时，为加签的
     * ResponseSecurityDto（返回报文的 data 加密在 encryptData 中），否则为 result 本身
     */
    Object secureResult(String apiUrl, OpenApiResult result);
}
