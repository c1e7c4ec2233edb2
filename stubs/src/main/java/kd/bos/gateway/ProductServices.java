// Stand-in for the host platform: the host knows the product's services only by name. This finds
// them and calls them, handing beans across as JSON.
package kd.bos.gateway;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ServiceLoader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

final class ProductServices {

    private ProductServices() {
    }

    /**
     * A class name gives a new instance, an interface name its first ServiceLoader provider.
     */
    static Object load(String name) {
        try {
            Class<?> type = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
            if (!type.isInterface()) {
                return type.getConstructor().newInstance();
            }
            return ServiceLoader.load(type).findFirst().orElseThrow(() -> new IllegalStateException("No provider of " + name));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + name, e);
        }
    }

    /**
     * Calls the public method of that name and arity. Arguments the method does not take as they
     * are (maps) become the beans it takes; the answer comes back as JSON, null as null.
     */
    static JSONObject call(Object service, String method, Object... args) {
        return (JSONObject) JSON.toJSON(invoke(service, method, args));
    }

    /**
     * As call, the answer as the method returns it.
     */
    static Object invoke(Object service, String method, Object... args) {
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = TypeUtils.cast(args[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                try {
                    return m.invoke(service, values);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + method + " in " + service.getClass().getName());
    }
}
