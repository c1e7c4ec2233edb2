/*
 * An immutable pair of a request position and a message. Both fields are final and set only by the
 * constructor.
 */
package kd.bos.openapi.api.result;

import java.io.Serializable;

/**
 * 请求数据的一条错误，billIndex为数据在请求data中的序号（从0开始）
 */
public class ApiSaveError implements Serializable {

    private static final long serialVersionUID = -4791252096271953312L;

    private final int billIndex;
    private final String message;

    public ApiSaveError(int billIndex, String message) {
        this.billIndex = billIndex;
        this.message = message;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public String getMessage() {
        return message;
    }
}
