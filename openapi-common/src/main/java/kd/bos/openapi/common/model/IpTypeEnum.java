/*
 * Each constant holds a fixed one-character code, "0" or "1", that getType returns unchanged.
 */
package kd.bos.openapi.common.model;

/**
 * IP类型，type 为第三方应用IP分录中保存的值（空值按 IPv4 处理）
 */
public enum IpTypeEnum {
    IPV4("0"),
    IPV6("1");

    private final String type;

    IpTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
