/*
 * Pairs a filter's payload with two flags. handled starts true and needDoFilter starts false, and
 * getHandleResult returns such a default result carrying the given data. needDoFilter has no
 * setter, so it stays false.
 */
package kd.bos.auth.filter;

/**
 * 过滤器的处理结果：默认已处理、不继续执行过滤链
 */
public class HandleResult<T> {

    private T data;
    private boolean handled = true;
    private boolean needDoFilter;

    public static <T> HandleResult<T> getHandleResult(T data) {
        HandleResult<T> result = new HandleResult<>();
        result.data = data;
        return result;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isNeedDoFilter() {
        return needDoFilter;
    }
}
