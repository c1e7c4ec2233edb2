/*
 * Pluggable back end that the OpenAPI layer calls for API lookup, system parameters, access
 * checks, idempotency, logging and statistics. The check methods signal refusal by throwing rather
 * than through a return value.
 */
package kd.bos.openapi.common.spi;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * OpenAPI 数据服务：接口数据、系统参数、访问控制、日志与统计。
 * 实现类所在模块通过 META-INF/services 注册，由 OpenApiDataServiceFactory 取得。
 */
public interface OpenApiDataService {

    /**
     * 按地址（kapi 之后的部分，可含路径变量的值）取已启用的 2.0 接口；没有时为 null
     */
    OpenApiData getOpenApiData(String apiUrl);

    /**
     * 按 1.0 路由参数取接口；没有时为 null
     */
    OpenApiData getOpenApiOldData(Map<String, String> routeParams);

    String getSysParameter(String key, String defaultValue);

    /**
     * 客户端IP不被允许时抛出 OpenApiException(HTTP_FORBIDDEN)
     */
    void checkClientIP();

    /**
     * 当前第三方应用无权调用该地址时抛出 OpenApiException(HTTP_FORBIDDEN)
     */
    void checkThirdACL(String url, Map<String, Object> options);

    /**
     * Operation logs are keyed by url, while statistics are keyed by apiId through
     * writeApiStatData; the two writes are separate calls.
     */
    void writeApiOperationLog(String url, OpenApiLogModel logModel);

    void writeApiStatData(Long apiId, OpenApiStatModel statModel);

    /**
     * 该地址下已用过此幂等值时为 true
     */
    boolean checkIdempotency(String apiUrl, String idempotencyKey);

    /**
     * 近期已有相同请求（地址、请求体、查询串）时为 true
     */
    boolean checkIdempotency(String apiUrl, InputStream body, String queryString);

    /**
     * 请求参数名对应的业务对象字段名，用于脱敏
     */
    String findObjectFieldName(Long apiId, String requestParamName);

    /**
     * 可多次出现（按数组处理）的请求参数名
     */
    Set<String> getReqMulValParams(String apiUrl);
}
