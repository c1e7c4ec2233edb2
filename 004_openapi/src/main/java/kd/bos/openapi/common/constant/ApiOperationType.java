package kd.bos.openapi.common.constant;

/**
 * 标准操作接口的操作类型，op为操作编码
 */
public enum ApiOperationType {
    QUERY("query"),
    SAVE("save"),
    DELETE("delete"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    ENABLE("enable"),
    DISABLE("disable"),
    APPENDENTRYROWS("appendentryrows"),
    DELETEENTRYROWS("deleteentryrows"),
    $_COMMON_OP("$_common_op");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }

    /**
     * 按操作编码取类型，忽略大小写；不是内置操作时为 null
     */
    public static ApiOperationType getTypeByOp(String op) {
        for (ApiOperationType type : values()) {
            if (type.op.equalsIgnoreCase(op)) {
                return type;
            }
        }
        return null;
    }
}
