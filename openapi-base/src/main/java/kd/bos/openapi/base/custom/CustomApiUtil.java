/*
 * Exposes an app's custom API metadata and objects by dispatching named calls to that app's
 * CustomApiService or WsdlService, after rejecting an empty appId. It also turns parameter
 * descriptions into sample values. toMap walks a tree of CustomApiParam, using each leaf's example
 * and wrapping multi-valued entries in lists. getCustomParams rebuilds nested parameter rows from
 * a form entry by grouping them on pid and recursing from pid 0.
 */
package kd.bos.openapi.base.custom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.WsdlService;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class CustomApiUtil {

    private static final Log LOG = LogFactory.getLog(CustomApiUtil.class);

    /**
     * A two-element parameter list named with MAP_KEY and MAP_VALUE becomes one map entry instead
     * of two named fields.
     */
    public static final String MAP_KEY = "$key$";

    public static final String MAP_VALUE = "$value$";

    /* ********************** 以下是自定义API相关代码 ********************** */
    public static Set<String> getMethodNames(String appId, String className) {
        // Each dispatching method checks appId first, so an empty appId throws Data_Invalid before
        // any remote call.
        checkAppId(appId);
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getMethodNames", new Object[]{className});
    }

    /**
     * 获取自定义API的相关信息
     *
     * @param appId      appId
     * @param className  类名
     * @param methodName 方法名
     * @return 自定义API的相关信息
     */
    public static CustomApiInfo getCustomApiInfo(String appId, String className, String methodName) {
        checkAppId(appId);
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getCustomApiInfo", new Object[]{className, methodName});
    }

    /**
     * 获取自定义API的请求参数对象
     *
     * @param appId      appId
     * @param className  类名
     * @param methodName 方法名
     * @return 自定义API的请求参数对象
     */
    public static Object getRequestObj(String appId, String className, String methodName) {
        // An empty request list yields an empty immutable map, not null.
        return toMap(getRequest(appId, className, methodName));
    }

    /**
     * 获取请求参数列表
     *
     * @param appId      appId
     * @param className  类名
     * @param methodName 方法名
     * @return 请求参数列表
     */
    public static List<CustomApiParam> getRequest(String appId, String className, String methodName) {
        checkAppId(appId);
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getRequest", new Object[]{className, methodName});
    }

    /**
     * 获取返回参数对象
     *
     * @param appId      appId
     * @param className  类名
     * @param methodName 方法名
     * @return 返回参数对象
     */
    public static Object getResponseObj(String appId, String className, String methodName) {
        // The response tree's top-level "data" entry is returned; when no parameter is named
        // "data", or the list is empty, this is null.
        return toMap(getResponse(appId, className, methodName)).get("data");
    }

    /**
     * 获取返回参数列表
     *
     * @param appId      appId
     * @param className  类名
     * @param methodName 方法名
     * @return 返回参数列表
     */
    public static List<CustomApiParam> getResponse(String appId, String className, String methodName) {
        checkAppId(appId);
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getResponse", new Object[]{className, methodName});
    }

    /**
     * 根据类名获取对应的命名空间
     *
     * @param appId     应用ID
     * @param className 类名
     * @return 命名空间
     */
    public static String getNameSpace(String appId, String className) {
        checkAppId(appId);
        // The remote method called here is "genNameSpace" on WsdlService, not a CustomApiService
        // method.
        return DispatchApiServiceHelper.invokeApiService(appId, WsdlService.class.getSimpleName(), "genNameSpace", new Object[]{className});
    }

    /**
     * 字段类型转换
     *
     * @param paramList 字段列表
     * @return 字段对象
     */
    public static Map<Object, Object> toMap(List<CustomApiParam> paramList) {
        // 1. 如果为空 则默认返空json
        if (CollectionUtil.isEmpty(paramList)) {
            // Collections.emptyMap is immutable, so callers must not add to the returned map.
            return Collections.emptyMap();
        }
        // 初始化map对象
        Map<Object, Object> map = new LinkedHashMap<>(paramList.size());
        // 字段名称特殊处理
        if (paramList.size() == 2) {
            Set<String> set = paramList.stream().map(CustomApiParam::getParamName).collect(Collectors.toSet());
            // The key comes from the first element and the value from the second, whichever name
            // each carries; for example, [$key$ with example "k", $value$ with example 1] gives
            // {"k": 1}.
            if (set.contains(MAP_KEY) && set.contains(MAP_VALUE)) {
                Pair<Object, Object> pairKey = toMap(paramList.get(0));
                Pair<Object, Object> pairValue = toMap(paramList.get(1));
                map.put(pairKey.getValue(), pairValue.getValue());
                return map;
            }
        }
        // Otherwise each parameter becomes one entry in list order; a repeated name overwrites the
        // earlier value but keeps its first position.
        for (CustomApiParam param : paramList) {
            Pair<Object, Object> pair = toMap(param);
            map.put(pair.getKey(), pair.getValue());
        }
        return map;
    }

    /**
     * 字段类型转换
     *
     * @param param 字段
     * @return 字段对象
     */
    private static Pair<Object, Object> toMap(CustomApiParam param) {
        // 如果没有子节点 则说明是基本类型
        if (param.getChildList().isEmpty()) {
            // 获取示例值
            Object value = param.getExample();
            // A multi-valued leaf counts its example as the innermost array, so it is wrapped
            // arrayLevel minus one times: example "a" with arrayLevel 3 gives [["a"]], and a null
            // example with arrayLevel 2 gives [[]].
            if (param.isMulValue()) {
                // 数组类型的默认值为空数组
                value = (value == null ? Collections.emptyList() : value);
                for (int i = 1; i < param.getArrayLevel(); i++) {
                    value = Collections.singletonList(value);
                }
            }
            return new Pair<Object, Object>(param.getParamName(), value);
        } else {
            Object value;
            // A map parameter needs at least two children; the first supplies the sample key and
            // the second the sample value of a one-entry map.
            if (param.isMap()) {
                List<CustomApiParam> childList = param.getChildList();
                Pair<Object, Object> pairKey = toMap(childList.get(0));
                Pair<Object, Object> pairValue = toMap(childList.get(1));
                value = new KHashMap(1).set(pairKey.getValue(), pairValue.getValue());
            } else {
                value = toMap(param.getChildList());
            }
            // A struct or map is wrapped once to make it an array and then arrayLevel minus one
            // more times, so arrayLevel 2 gives [[{...}]].
            if (param.isMulValue()) {
                value = Collections.singletonList(value);
                // 多维数组处理
                for (int i = 1; i < param.getArrayLevel(); i++) {
                    value = Collections.singletonList(value);
                }
            }
            return new Pair<Object, Object>(param.getParamName(), value);
        }
    }

    /**
     * The message is loaded through ResManager from the bos-open-base resources, so its text
     * follows the current language.
     */
    private static void checkAppId(String appId) {
        if (StringUtil.isEmpty(appId)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("应用 appId 不能为空。", "CustomApiUtil_0", "bos-open-base"));
        }
    }

    /**
     * 构建自定义参数
     *
     * @param entryKey    参数值key
     * @param entryEntity 参数分录
     * @return 自定义参数
     */
    public static Object getCustomParams(String entryKey, DynamicObjectCollection entryEntity) {
        // An absent or empty entry yields an immutable empty map, the same result the recursive
        // step gives for a node with no children.
        if (entryEntity == null || entryEntity.isEmpty()) {
            return Collections.emptyMap();
        }
        // 构建参数信息
        String paramName = "bodyentryentity".equals(entryKey) ? "paramname" : "respparamname";
        // Any entryKey other than "bodyentryentity" selects the response-side field names, for
        // this lookup and the ones around it.
        String paramType = "bodyentryentity".equals(entryKey) ? "paramtype" : "respparamtype";
        String example = "bodyentryentity".equals(entryKey) ? "example" : "respexample";
        String levelName = "bodyentryentity".equals(entryKey) ? "body_level" : "resp_level";
        String mulValue = "bodyentryentity".equals(entryKey) ? "is_req_mul_value" : "is_resp_mul_value";
        // 按 pid 分组 便于读取嵌套参数
        LinkedHashMap<Long, List<DynamicObject>> pidMap = entryEntity.stream().collect(Collectors.groupingBy(it -> it.getLong("pid"), LinkedHashMap::new, Collectors.toList()));
        // 从pid=0开始获取
        return getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap, 0L, 1);

    }

    private static Object getCustomParams(String paramName, String paramType, String mulValue, String example, String levelName, LinkedHashMap<Long, List<DynamicObject>> pidMap, Long pid, int level) {
        // 取出当前父节点下的参数列表
        List<DynamicObject> current = pidMap.get(pid);
        // A parent with no child rows, including a STRUCT row without children, yields an empty
        // map.
        if (CollectionUtil.isEmpty(current)) {
            return Collections.emptyMap();
        }
        Map<String, Object> map = new LinkedHashMap<>(current.size());
        for (DynamicObject entry : current) {
            String type = entry.getString(paramType);
            // Rows without a type are skipped entirely, so they add no key to the result.
            if (StringUtil.isEmpty(type)) {
                continue;
            }
            DataType dataType = DataType.getByType(type);
            // A type outside DataType.getCustomDataType stops the whole build with
            // HTTP_NOT_ACCEPTABLE naming the type.
            if (!DataType.getCustomDataType().contains(dataType)) {
                throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE, ResManager.loadKDString("不支持参数类型 %s。", "CustomApiUtil_1", "bos-open-base"), type);
            }
            String name = entry.getString(paramName);
            Object value = null;
            if (DataType.STRUCT == dataType) {
                // A STRUCT row's own id is the pid of its children, so nesting follows the
                // id-to-pid links downward.
                value = getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap, entry.getLong("id"), ++level);
            } else {
                try {
                    String strValue = entry.getString(example);
                    // The example text is parsed as JSON and checked by the data type; a parse or
                    // validation failure is logged as a warning and the type's default is used
                    // instead of failing.
                    Object obj = JsonUtil.parseJson(strValue);
                    value = dataType.validator(obj);
                } catch (Exception e) {
                    LOG.warn("参数" + name + "示例值解析异常：", e);
                    value = dataType.defaultValue();
                }
            }
            boolean isMulValue = entry.getBoolean(mulValue);
            // Unlike toMap, a multi-valued row is wrapped in exactly one list whatever its depth,
            // and a repeated name at one level overwrites the earlier value.
            map.put(name, isMulValue ? Collections.singletonList(value) : value);
        }
        return map;
    }

    /**
     * 获取自定义API的实现类方法
     *
     * @param appId     appId
     * @param className 类名
     * @return Object   该类实现方法对象
     */
    public static <T> T getInstance(String appId, String className) {
        checkAppId(appId);
        // An empty className returns null without a remote call, but the appId check before it
        // still throws first.
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getInstance", new Object[]{className});
    }

    /**
     * 获取自定义API 插件实现类方法
     *
     * @param appId     appId
     * @param className 插件类名
     * @return T  该类实现方法对象
     */
    public static <T> T getPluginInstance(String appId, String className) {
        checkAppId(appId);
        // Same guard order as getInstance: appId is validated even when className is empty and
        // null is returned.
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getPluginInstance", new Object[]{className});
    }

    /**
     * 获取自定义API的实现类Class
     *
     * @param appId     appId
     * @param className 类名
     * @return 该实现类的Class
     */
    public static <T> Class<T> getClass(String appId, String className) {
        checkAppId(appId);
        // The returned Class is cast to Class<T> without a check; an empty className returns null
        // after the appId check.
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getClass", new Object[]{className});
    }

    /**
     * Returns null for an empty className; otherwise operation and className are passed to the
     * remote method in that order.
     */
    public static Map<Class<?>, Boolean> getApiPluginResult(String appId, String operation, String className) {
        checkAppId(appId);
        if (StringUtil.isEmpty(className)) {
            return null;
        }
        return DispatchApiServiceHelper.invokeApiService(appId, CustomApiService.class.getSimpleName(), "getApiPluginResult", new Object[]{operation, className});
    }

}
