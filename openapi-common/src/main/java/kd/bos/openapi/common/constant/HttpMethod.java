/*
 * Codes come from ordinal(), so inserting or reordering constants changes the stored dropdown
 * values. fromCode("1") gives POST, and both null and "3" give null.
 */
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

    /** 按下拉值取请求方式；未知时为 null */
    public static HttpMethod fromCode(String code) {
        for (HttpMethod method : values()) {
            if (method.getCode().equals(code)) {
                return method;
            }
        }
        return null;
    }
}
