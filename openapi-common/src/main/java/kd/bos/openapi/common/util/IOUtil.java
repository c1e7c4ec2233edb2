/*
 * Closes a resource without letting a close failure reach the caller.
 */
package kd.bos.openapi.common.util;

/**
 * 输入输出工具类
 */
public class IOUtil {

    /**
     * Only Exception is swallowed; an Error still propagates.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // 关闭失败不影响调用方
        }
    }
}
