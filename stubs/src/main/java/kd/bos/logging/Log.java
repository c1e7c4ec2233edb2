// Stand-in for the host platform: the logger the product writes to.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /**
     * Each "{}" in the format takes the next argument.
     */
    void info(String format, Object... args);

    void warn(String message);

    void warn(String message, Throwable e);

    void warn(Throwable e);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
