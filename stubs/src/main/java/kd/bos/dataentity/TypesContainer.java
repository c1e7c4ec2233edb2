// Stand-in for the host platform: classes by name.
package kd.bos.dataentity;

import kd.bos.exception.KDException;

public class TypesContainer {

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new KDException("Class not found: " + className, e);
        }
    }
}
