/*
 * Immutable outcome of a mapping: a success flag, the mapped data and the collected errors; the
 * constructor stores all three whatever the flag is.
 */
package kd.bos.openapi.action.util;

/**
 * 数据映射的结果：成功时为映射后的数据，失败时为错误
 */
public class DataMappingResult<D, E> {

    private final boolean success;
    private final D data;
    private final E error;

    public DataMappingResult(boolean success, D data, E error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public D getData() {
        return data;
    }

    public E getError() {
        return error;
    }
}
