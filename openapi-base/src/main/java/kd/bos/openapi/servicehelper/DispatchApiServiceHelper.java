/*
 * Resolves a service by name from java.util.ServiceLoader providers registered under
 * java.lang.Object, instantiates the first match once and caches it per name, then picks a public
 * method by reflection and invokes it. The single-argument form chooses a method by parameter type
 * alone; the other form chooses by method name, argument count and argument types. Exceptions
 * thrown by the target are unwrapped: runtime ones pass through unchanged, and checked ones become
 * OpenApiException.
 */
package kd.bos.openapi.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 按名称调用上层模块提供的服务。
 * <p>
 * 注册：服务的实现类写入其模块的 META-INF/services/java.lang.Object（每行一个类名，须有无参构造）。
 * 名称对应实现类的简单类名，或它（及父类）实现的某个接口的简单类名，如 SaveApiService、FlowRuleService。
 * 服务都在本进程内，factoryPrefix 与 appId 不参与查找。
 */
public class DispatchApiServiceHelper {

    /**
     * The cache holds one instance per requested name, so two names that match the same class
     * create two instances.
     */
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /**
     * 调用服务中参数类型与 param 相符的单参数方法
     */
    public static <T> T invokeApiService(String serviceName, Object param) {
        Object service = getService(serviceName);
        // getMethods returns methods in no fixed order, so when several one-argument methods fit,
        // which one runs is not defined. A null param matches any reference parameter.
        for (Method method : service.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 1 && method.getDeclaringClass() != Object.class
                    && (param == null ? !types[0].isPrimitive() : ClassUtils.isAssignable(param.getClass(), types[0]))) {
                return invoke(service, method, new Object[]{param});
            }
        }
        throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found method of %s for %s.", serviceName,
                param == null ? null : param.getClass().getName());
    }

    public static <T> T invokeApiService(String appId, String serviceName, String methodName, Object[] args) {
        Object service = getService(serviceName);
        Object[] params = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length && accepts(method.getParameterTypes(), params)) {
                return invoke(service, method, params);
            }
        }
        throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found method %s.%s.", serviceName, methodName);
    }

    public static <T> T invokeApiService(String factoryPrefix, String appId, String serviceName, String methodName, Object[] args) {
        return invokeApiService(appId, serviceName, methodName, args);
    }

    private static Object getService(String serviceName) {
        // A failed lookup throws inside computeIfAbsent, so nothing is cached and the next call
        // searches the providers again. The provider is instantiated only once a match is found.
        return SERVICES.computeIfAbsent(serviceName, name -> ServiceLoader.load(Object.class).stream()
                .filter(provider -> named(provider.type(), name)).findFirst()
                .orElseThrow(() -> new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "Cannot found service:%s", name)).get());
    }

    private static boolean named(Class<?> type, String name) {
        // getAllInterfaces includes the interfaces of superclasses, so "SaveApiService" matches a
        // class such as SaveApiServiceImpl whether it implements that interface directly or
        // through a parent.
        List<Class<?>> types = new ArrayList<>(ClassUtils.getAllInterfaces(type));
        types.add(type);
        return types.stream().anyMatch(t -> t.getSimpleName().equals(name));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            // isAssignable autoboxes, so an Integer argument fits an int parameter; a null
            // argument fits only non-primitive parameters.
            if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), types[i])) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(Object service, Method method, Object[] args) {
        try {
            return (T) method.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new OpenApiException(cause, ApiErrorCode.HTTP_INTERNAL_ERROR, "%s", String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "%s", e.getMessage());
        }
    }
}
