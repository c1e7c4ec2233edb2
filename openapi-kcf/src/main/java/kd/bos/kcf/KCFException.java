/*
 * A KDException for KCF container errors; the private constructor means instances come only from
 * the InternalEx factory.
 */
package kd.bos.kcf;

import kd.bos.exception.KDException;

/**
 * KCF 容器异常
 */
public class KCFException extends KDException {

    private static final long serialVersionUID = -2305736432317095614L;

    private KCFException(String message, Throwable cause) {
        super(message, cause);
    }

    public static KCFException InternalEx(String message, Throwable cause) {//NOSONAR
        return new KCFException(message, cause);
    }
}
