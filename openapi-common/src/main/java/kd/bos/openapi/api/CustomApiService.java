/*
 * Lookups are keyed by custom API class name, plus method name for info, request and response.
 * Results are untyped or generic, so callers cast them to the concrete types named above.
 */
package kd.bos.openapi.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 自定义API服务：在自定义API类所属的应用中运行，由 DispatchApiServiceHelper 按名称调用。
 * 接口信息与参数为 kd.bos.openapi.base.custom.info 的 CustomApiInfo 与 CustomApiParam。
 */
public interface CustomApiService {

    Set<String> getMethodNames(String className);

    Object getCustomApiInfo(String className, String methodName);

    List<?> getRequest(String className, String methodName);

    List<?> getResponse(String className, String methodName);

    <T> T getInstance(String className);

    <T> T getPluginInstance(String className);

    <T> Class<T> getClass(String className);

    Map<Class<?>, Boolean> getApiPluginResult(String operation, String className);
}
