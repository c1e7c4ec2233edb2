/*
 * Describes custom API classes by reflection and creates their instances; getClass loads classes
 * by name and underlies every other method. request and response turn a method's signature into
 * trees of CustomApiParam. param unwraps arrays and collections, then expands maps into key and
 * value children and data classes into their fields through fields, which calls param again for
 * each field. A path set passed down each branch of that recursion stops a class from expanding
 * inside itself.
 */
package kd.bos.openapi.base.custom;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.time.LocalDate;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 自定义API服务：按类名加载应用中的自定义API类，扫描其公共方法的参数与返回值。
 * 接口编码与名称为方法名，请求方式为POST；请求参数为 @ApiParam 参数与 @ApiRequestBody 类型的字段，
 * 响应参数为 CustomApiResult 的字段，其 data 为方法的返回类型（返回 CustomApiResult&lt;T&gt; 时为 T）。
 */
public class CustomApiServiceImpl implements CustomApiService {

    @Override
    public Set<String> getMethodNames(String className) {
        // Only methods declared on the class itself are counted, and the sorted set collapses
        // overloads into one name.
        return Arrays.stream(getClass(className).getDeclaredMethods())
                .filter(m -> Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic())
                .map(Method::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    @Override
    public CustomApiInfo getCustomApiInfo(String className, String methodName) {
        Method method = getMethod(className, methodName);
        if (method == null) {
            return null;
        }
        CustomApiInfo info = new CustomApiInfo();
        info.setNumber(methodName);
        info.setName(methodName);
        info.setHttpMethod(HttpMethod.POST);
        info.setRequest(request(method));
        info.setResponse(response(method));
        info.setHeaders(new ArrayList<>());
        info.setErrorCodes(new ArrayList<>());
        return info;
    }

    @Override
    public List<CustomApiParam> getRequest(String className, String methodName) {
        Method method = getMethod(className, methodName);
        // An unknown method yields an empty, modifiable list rather than null.
        return method == null ? new ArrayList<>() : request(method);
    }

    @Override
    public List<CustomApiParam> getResponse(String className, String methodName) {
        Method method = getMethod(className, methodName);
        return method == null ? new ArrayList<>() : response(method);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getInstance(String className) {
        try {
            // Needs an accessible no-argument constructor; any reflective failure becomes an
            // HTTP_NOT_ACCEPTABLE error naming the class.
            return (T) getClass(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_NOT_ACCEPTABLE, "Cannot create instance for %s: %s", className, e.toString());
        }
    }

    @Override
    public <T> T getPluginInstance(String className) {
        return getInstance(className);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<T> getClass(String className) {
        try {
            // The name is trimmed, and a null or empty name is looked up as an empty string.
            return (Class<T>) ClassUtils.getClass(StringUtil.isEmpty(className) ? "" : className.trim());
        } catch (ClassNotFoundException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_NOT_ACCEPTABLE, "Cannot create clazz for %s", className);
        }
    }

    /**
     * 插件类实现了哪些插件接口
     */
    @Override
    public Map<Class<?>, Boolean> getApiPluginResult(String operation, String className) {
        Class<?> clazz = getClass(className);
        Map<Class<?>, Boolean> result = new HashMap<>();
        // The serializer and deserializer keys are always present; the operation's own plugin
        // interface is added only when an operation is given.
        result.put(ApiSerializerPlugin.class, ApiSerializerPlugin.class.isAssignableFrom(clazz));
        result.put(ApiDeserializerPlugin.class, ApiDeserializerPlugin.class.isAssignableFrom(clazz));
        if (StringUtil.isNotEmpty(operation)) {
            Class<?> plugin = ApiOperationType.getTypeByOp(operation).getPluginClass();
            result.put(plugin, plugin.isAssignableFrom(clazz));
        }
        return result;
    }

    private Method getMethod(String className, String methodName) {
        // getMethods includes public inherited methods, so these match here even though
        // getMethodNames does not list them.
        return Arrays.stream(getClass(className).getMethods()).filter(m -> m.getName().equals(methodName)).findFirst().orElse(null);
    }

    private static List<CustomApiParam> request(Method method) {
        List<CustomApiParam> params = new ArrayList<>();
        for (Parameter parameter : method.getParameters()) {
            ApiParam apiParam = parameter.getAnnotation(ApiParam.class);
            if (parameter.isAnnotationPresent(ApiRequestBody.class)) {
                // The body itself is a nameless level-0 node, so its fields come out at level 1
                // and are listed directly as request parameters; a map body adds none.
                CustomApiParam body = param(null, parameter.getParameterizedType(), 0, null, new HashSet<>());
                params.addAll(body.isMap() ? Collections.emptyList() : body.getChildList());
            } else {
                // Other parameters sit at level 1 and are named by @ApiParam or by the reflected
                // parameter name.
                params.add(param(apiParam == null ? parameter.getName() : apiParam.value(), parameter.getParameterizedType(), 1, apiParam, new HashSet<>()));
            }
        }
        return params;
    }

    private static List<CustomApiParam> response(Method method) {
        Type type = method.getGenericReturnType();
        if (TypeUtils.getClass(type) == CustomApiResult.class) {
            // CustomApiResult<T> describes T as the data; a raw CustomApiResult describes Object.
            type = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        }
        // A void method describes its data as Object.
        Type dataType = type == void.class ? Object.class : type;
        // The data field of CustomApiResult is swapped for the method's data type, keeping that
        // field's description.
        return fields(CustomApiResult.class, 1, new HashSet<>()).stream()
                .map(p -> "data".equals(p.getParamName()) ? describe(param("data", dataType, 1, null, new HashSet<>()), p) : p)
                .collect(Collectors.toList());
    }

    private static CustomApiParam describe(CustomApiParam param, CustomApiParam from) {
        param.setDesc(from.getDesc());
        return param;
    }

    /**
     * 数组与集合取元素类型并记维数；Map 的子节点为键与值；其他类（数据模型）的子节点为其字段
     */
    private static CustomApiParam param(String name, Type type, int level, ApiParam apiParam, Set<Class<?>> path) {
        int arrayLevel = 0;
        Class<?> clazz = TypeUtils.getClass(type);
        // Each array or collection layer is peeled off and counted; e.g. List<String[]> ends at
        // String with arrayLevel 2, and a raw List ends at Object with arrayLevel 1.
        while (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
            if (type instanceof GenericArrayType) {
                // Generic arrays such as T[] or List<String>[] keep their generic component type.
                type = ((GenericArrayType) type).getGenericComponentType();
            } else {
                type = clazz.isArray() ? clazz.getComponentType()
                        : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            }
            clazz = TypeUtils.getClass(type);
            arrayLevel++;
        }
        CustomApiParam param = new CustomApiParam();
        param.setParamName(name);
        param.setLevel(level);
        param.setMulValue(arrayLevel > 0);
        param.setArrayLevel(arrayLevel);
        DataType dataType = dataType(clazz);
        if (Map.class.isAssignableFrom(clazz)) {
            // A raw map describes both its key and its value as Object.
            Type[] kv = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[]{Object.class, Object.class};
            param.setMap(true);
            // Map children reuse the same path set, so a cycle through a map's value type is also
            // cut.
            param.setChildList(Arrays.asList(param(CustomApiUtil.MAP_KEY, kv[0], level + 1, null, path),
                    param(CustomApiUtil.MAP_VALUE, kv[1], level + 1, null, path)));
        } else if (dataType == DataType.STRUCT && path.add(clazz)) {
            param.setChildList(fields(clazz, level + 1, path));
            path.remove(clazz);
        }
        param.setParamType(dataType.type());
        if (apiParam != null) {
            param.setRequired(apiParam.required());
            param.setPathVariable(apiParam.isPathVariable());
        }
        Object example = null;
        if (apiParam != null && !apiParam.example().isEmpty()) {
            try {
                example = JsonUtil.parseJson(apiParam.example());
            } catch (RuntimeException e) {
                // An example that is not valid JSON is kept as the raw string.
                example = apiParam.example();
            }
        }
        // Without an example, single values take the type's default value and arrays keep null.
        param.setExample(example == null && arrayLevel == 0 ? dataType.defaultValue() : example);
        return param;
    }

    private static List<CustomApiParam> fields(Class<?> clazz, int level, Set<Class<?>> path) {
        List<CustomApiParam> params = new ArrayList<>();
        // Walks up to but excluding Object, so a subclass's fields come before the inherited ones.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static and transient fields are not described.
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    ApiParam apiParam = field.getAnnotation(ApiParam.class);
                    CustomApiParam param = param(field.getName(), field.getGenericType(), level, apiParam, path);
                    // For fields, the @ApiParam value is the description, not the name.
                    param.setDesc(apiParam == null ? null : apiParam.value());
                    params.add(param);
                }
            }
        }
        return params;
    }

    private static DataType dataType(Class<?> clazz) {
        // Primitives are mapped to wrappers first, so int and Integer give the same type.
        Class<?> type = ClassUtils.primitiveToWrapper(clazz);
        if (type == String.class || type == Character.class || type.isEnum()) {
            return DataType.STRING;
        } else if (type == Integer.class || type == Short.class || type == Byte.class) {
            return DataType.INTEGER;
        } else if (type == Long.class || type == BigInteger.class) {
            return DataType.LONG;
        } else if (type == Boolean.class) {
            return DataType.BOOLEAN;
        } else if (Number.class.isAssignableFrom(type) && type != Number.class) {
            return DataType.DECIMAL;
        } else if (type == LocalDate.class) {
            return DataType.DATE;
        } else if (Date.class.isAssignableFrom(type) || Temporal.class.isAssignableFrom(type)) {
            return DataType.DATE_TIME;
        }
        // Object, Number and interfaces other than maps become any; every other class, Map types
        // included, is treated as a struct.
        return type == Object.class || type == Number.class || type.isInterface() && !Map.class.isAssignableFrom(type) ? DataType.ANY : DataType.STRUCT;
    }
}
