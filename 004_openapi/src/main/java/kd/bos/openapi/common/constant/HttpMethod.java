package kd.bos.openapi.common.constant;

/**
 * 接口的请求方式，ALL表示不限
 */
public enum HttpMethod {
    GET,
    POST,
    ALL;

    public String getName() {
        return name();
    }
}
