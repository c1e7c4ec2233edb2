/*
 * Codes are single letters; for example, PUBLISH maps to "B".
 */
package kd.bos.openapi.common.constant;

/**
 * 接口状态（status 字段）
 */
public enum ApiStatus {
    SAVE("A"),
    PUBLISH("B"),
    MAINTAIN("C"),
    DISABLE("D");

    private final String code;

    ApiStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
