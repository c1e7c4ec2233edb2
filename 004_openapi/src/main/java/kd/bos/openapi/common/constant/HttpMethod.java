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

    /**
     * 界面中请求方式的下拉值：0 GET、1 POST、2 ALL
     */
    public String getCode() {
        return String.valueOf(ordinal());
    }
}
