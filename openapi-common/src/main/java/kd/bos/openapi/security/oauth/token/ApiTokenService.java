package kd.bos.openapi.security.oauth.token;

import java.util.Map;

import kd.bos.openapi.common.result.OpenApiResult;

/**
 * 令牌服务：/oauth2/ 下的令牌接口。按 getVersion 区分实现，"custom" 为扩展实现。
 */
public interface ApiTokenService {

    String getVersion();

    /**
     * @param apiUrl kapi 之后的地址，如 /oauth2/getToken
     * @param params 请求参数：查询参数与请求体（json）合并
     */
    OpenApiResult accessToken(String apiUrl, Map<String, Object> params);
}
