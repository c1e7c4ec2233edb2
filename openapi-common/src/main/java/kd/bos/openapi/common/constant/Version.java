/*
 * getVer returns a string, so compare it with equals; ONE gives "1" and TWO gives "2".
 */
package kd.bos.openapi.common.constant;

/**
 * 接口版本；VERSION 为接口实体中版本字段的名称
 */
public enum Version {
    ONE("1"),
    TWO("2");

    public static final String VERSION = "version";

    private final String ver;

    Version(String ver) {
        this.ver = ver;
    }

    public String getVer() {
        return ver;
    }
}
