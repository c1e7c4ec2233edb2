/*
 * Helpers shared by the standard-operation services. They load the API definition for a request,
 * read the request's condition object, create configured plugins, choose an operation key, find
 * the number property and flatten values for responses. Every method is static and keeps no state.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 标准操作接口与其服务共用的方法
 */
public class ApiServiceUtil {

    /**
     * 请求的接口定义
     */
    public static ApiModel getApiModel(OpenApiRequest<?> request) {
        // The API is loaded from cache by the request's API id; an unknown id ends the request
        // with Data_NotFound, naming the API number.
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(request.getApiData().getApiId(), "openapi_apilist");
        if (api == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("接口 %s 不存在。", "ApiServiceUtil_0",
                    "bos-open-action"), request.getApiData().getApiNumber());
        }
        return new ApiModel(api);
    }

    /**
     * 请求 data 节点的条件（数组时取第一个对象）
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getCondition(OpenApiRequest<Map<String, Object>> request) {
        Object data = request.getData() == null ? null : request.getData().get("data");
        // An empty list stays a list and so falls through to the empty map.
        if (data instanceof List && !((List<?>) data).isEmpty()) {
            data = ((List<?>) data).get(0);
        }
        // Callers always get a map: a missing data node, or one that is not an object, yields an
        // empty read-only map.
        return data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
    }

    /**
     * 按类名创建接口上配置的插件，只取实现了该插件类型的
     */
    public static <P> List<P> newPlugins(List<String> classNames, Class<P> type) {
        List<P> plugins = new ArrayList<>();
        // A null class list yields an empty plugin list.
        for (String className : classNames == null ? Collections.<String>emptyList() : classNames) {
            Object plugin = ApiUtil.newInstance(className);
            // Instances that do not implement the requested plugin type are dropped without error.
            if (type.isInstance(plugin)) {
                plugins.add(type.cast(plugin));
            }
        }
        return plugins;
    }

    /**
     * 业务对象上该类型操作的编码；指定的操作属于该类型时取指定的
     */
    public static String getOpKey(String formId, String opType, String preferred) {
        // The preferred key is kept only when its operation has the requested type. Otherwise the
        // first operation of that type is used, and when there is none the type itself becomes the
        // key, e.g. "unsubmit".
        if (StringUtil.isNotEmpty(preferred) && opType.equals(EntityMetadataCache.getDataEntityOperate(formId, preferred).get("type"))) {
            return preferred;
        }
        return EntityMetadataCache.getDataEntityOperate(formId).stream().filter(op -> opType.equals(op.get("type")))
                .map(op -> (String) op.get("key")).findFirst().orElse(opType);
    }

    /**
     * 单据编号（或基础资料编码）的属性；没有时为 null
     */
    public static String getNumberProp(DynamicObjectType type) {
        // billno is checked before number, so a type that has both reports billno.
        return type.getProperty("billno") != null ? "billno" : type.getProperty("number") != null ? "number" : null;
    }

    /**
     * 返回给调用方的值：基础资料为其内码，多语言文本为当前语言的文本
     */
    public static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }
}
