/*
 * Handles OAuth2 token concerns in the request pipeline. getTokenInfo sorts the token header into
 * an auth-type map. accessTokenService serves the token endpoints: it merges query-string and JSON
 * body parameters, hands them to the token service picked by the version header, and writes the
 * result through ResultProcessUtil. Every failure in accessTokenService, including body reading,
 * JSON parsing and service lookup, becomes an error result, so a response is written in every
 * case.
 */
package kd.bos.openapi.kcf.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.message.HttpMethod;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.HttpParameterUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.security.ApiAuthConstant;

/**
 * OAuth2 令牌：请求头中的令牌信息，以及 /oauth2/ 下的令牌接口
 */
public class OauthTokenUtil {

    /**
     * 请求头 access_token（或 accesstoken）中的令牌：以 OPENAPIAUTH_ 开头的为 JWT（authType 3，jwt），
     * 其他为访问令牌（authType 1，access_token）；令牌由本程序的令牌服务签发，isNewTokenAuth 为 "1"。
     * 没有令牌时为空Map。
     */
    public static Map<String, String> getTokenInfo(Map<String, String> headers) {
        Map<String, String> tokenInfo = new HashMap<>(4);
        // access_token takes priority; accesstoken is read only when the first header is null or
        // empty.
        String token = headers.get(ApiAuthConstant.ACCESS_TOKEN);
        if (StringUtil.isEmpty(token)) {
            token = headers.get(ApiAuthConstant.ACCESSTOKEN);
        }
        if (StringUtil.isEmpty(token)) {
            return tokenInfo;
        }
        // The prefix check is case-sensitive, and a JWT is stored whole, prefix included.
        if (token.startsWith(ApiAuthConstant.OPENAPI_AUTH_PREFIX)) {
            tokenInfo.put(ApiAuthConstant.AUTH_TYPE, "3");
            tokenInfo.put(ApiAuthConstant.JWT, token);
        } else {
            tokenInfo.put(ApiAuthConstant.AUTH_TYPE, "1");
            tokenInfo.put(ApiAuthConstant.ACCESS_TOKEN, token);
        }
        tokenInfo.put(ApiAuthConstant.IS_NEW_TOKEN_AUTH, "1");
        return tokenInfo;
    }

    /**
     * 令牌接口：查询参数与json请求体（POST）合并后交给请求头 OpenApiVer 指定的令牌服务，写出其结果
     */
    public static void accessTokenService(HttpServletRequest req, HttpServletResponse resp, HttpMethod method, String apiUrl) {
        OpenApiResult result;
        try {
            // A LinkedHashMap keeps the query order, and the later putAll lets body keys override
            // query keys of the same name, e.g. ?grant=a with body {"grant":"b"} gives grant=b.
            Map<String, Object> params = new LinkedHashMap<>(HttpParameterUtil.getQueryStringMap(req.getQueryString()));
            if (method == HttpMethod.Post) {
                String body;
                // The body is always decoded as UTF-8, whatever charset the request declares, and
                // lines are rejoined with \n, so CRLF becomes LF.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8))) {
                    body = reader.lines().collect(Collectors.joining("\n"));
                }
                // A blank body gives null; a body that parses to a JSON array or a scalar is
                // skipped by the instanceof check below.
                Object json = StringUtil.isEmpty(body.trim()) ? null : OpenJsonUtil.fromJson(body);
                if (json instanceof Map) {
                    params.putAll((Map<String, Object>) json);
                }
            }
            result = OpenApiServiceManager.getApiTokenService(req.getHeader(ApiAuthConstant.API_VERSION)).accessToken(apiUrl, params);
        } catch (Throwable e) {
            result = OpenApiExceptionUtil.handleException(e);
        }
        ResultProcessUtil.processResultHandler(req.getContentType(), result, resp);
    }
}
