/*
 * Maps each IP-configuration case to the string code held in sense and returned by getSense.
 */
package kd.bos.openapi.base.model;

/**
 * IP配置的情况：未配置、仅白名单、仅黑名单、黑白名单
 */
public enum IpconfigSenseEnum {
    NO_CONFIG("0"),
    WHITE("1"),
    BLACK("2"),
    WHITE_AND_BLACK("3");

    private final String sense;

    IpconfigSenseEnum(String sense) {
        this.sense = sense;
    }

    public String getSense() {
        return sense;
    }
}
