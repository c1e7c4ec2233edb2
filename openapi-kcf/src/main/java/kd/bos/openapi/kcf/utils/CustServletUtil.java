/*
 * Keeps loaded classes in a process-wide concurrent map, so Class.forName runs once for each name
 * that loads. A load failure is logged and returns null but is not cached, so a missing class is
 * tried again on every call.
 */
package kd.bos.openapi.kcf.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 自定义Servlet接口类的缓存；类加载不到时为 null
 */
public class CustServletUtil {

    private static final Log log = LogFactory.getLog(CustServletUtil.class);
    private static final Map<String, Class<?>> CLASSES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        Class<?> clazz = CLASSES.get(className);
        if (clazz == null) {
            try {
                // The trimmed name is loaded, but the untrimmed name is the key, so " a.B" and
                // "a.B" get separate entries.
                clazz = Class.forName(className.trim());
                CLASSES.put(className, clazz);
            } catch (ClassNotFoundException | LinkageError e) {
                log.error("Cannot load class " + className, e);
            }
        }
        return clazz;
    }
}
