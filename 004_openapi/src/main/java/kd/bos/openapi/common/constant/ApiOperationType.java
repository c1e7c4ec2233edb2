package kd.bos.openapi.common.constant;

/**
 * 标准操作接口的操作类型，op为操作编码
 */
public enum ApiOperationType {
    QUERY("query"),
    SAVE("save");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
