/*
 * Runtime view of a full API record. The constructor reads the service type once and builds the
 * request and response model lists from their entries eagerly. Every other getter reads the record
 * again on each call. Plugin lists and the maximum entry size go through getExtOrField, so a row
 * in extentity takes precedence over the field of the same name.
 */
package kd.bos.openapi.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.PluginType;
import kd.bos.openapi.common.model.PluginInfo;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 运行时的接口定义，由接口（openapi_apilist）的一条完整记录构建
 */
public class ApiModel {

    private final DynamicObject api;
    private final List<ApiRequestModel> requestList;
    private final List<ApiResponseModel> responseList;

    public ApiModel(DynamicObject api) {
        this.api = api;
        // The type is read once and handed to every request and response row model.
        ApiServiceType type = getApiServiceType();
        this.requestList = api.getDynamicObjectCollection("bodyentryentity").stream()
                .map(row -> new ApiRequestModel(row, type)).collect(Collectors.toList());
        this.responseList = api.getDynamicObjectCollection("respentryentity").stream()
                .map(row -> new ApiResponseModel(row, type)).collect(Collectors.toList());
    }

    public DynamicObject getApi() {
        return api;
    }

    public String getUrl() {
        return api.getString("urlformat");
    }

    public String getName() {
        return api.getString("name");
    }

    public ApiServiceType getApiServiceType() {
        // apiservicetype is stored as an ordinal; a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        return ApiServiceType.values()[api.getInt("apiservicetype")];
    }

    /**
     * 业务对象编码
     */
    public String getFormId() {
        DynamicObject bizObject = api.getDynamicObject("bizobject");
        // The primary key of the business object serves as the form id; with no business object
        // set, the result is null.
        return bizObject == null ? null : String.valueOf(bizObject.getPkValue());
    }

    public String getOperation() {
        return api.getString("operation");
    }

    public List<ApiRequestModel> getRequestList() {
        return requestList;
    }

    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }

    /**
     * 实现了操作插件的扩展插件类名
     */
    public List<String> getApiPlugin() {
        return getPlugins(api, PluginType.ApiPlugin);
    }

    /**
     * 响应序列化插件的类名；没有时为 null
     */
    public String getSerializerPlugin() {
        return getPlugins(api, PluginType.ApiSerializerPlugin).stream().findFirst().orElse(null);
    }

    /**
     * 接口上启用的、实现了该类型的扩展插件的类名（取自 hiddenplugin）
     */
    public static List<String> getPlugins(DynamicObject api, PluginType type) {
        String text = (String) getExtOrField(api, "hiddenplugin");
        // hiddenplugin holds a JSON array of PluginInfo; an empty value gives no plugins.
        List<PluginInfo> plugins = StringUtil.isEmpty(text) ? new ArrayList<>() : JSON.parseArray(text, PluginInfo.class);
        // Plugins with no type list are skipped, and the order from the JSON is kept.
        return plugins.stream().filter(it -> it.getTypes() != null && it.getTypes().contains(type))
                .map(PluginInfo::getClassName).collect(Collectors.toList());
    }

    /**
     * 保存时一次最多的分录行数，0 为不限
     */
    public Integer getMaxEntrySize() {
        Object value = getExtOrField(api, "maxsaveentrysize");
        // A missing value gives 0; other values are converted by DataUtil.i.
        return value == null || "".equals(value) ? 0 : DataUtil.i(value);
    }

    /**
     * 保存参数（参数名与值的JSON对象）；没有配置时为 null
     */
    public String getSaveParam() {
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : api.getDynamicObjectCollection("saveparamentryentity")) {
            // With duplicate keys, a later row overwrites the value of an earlier one but keeps
            // its first position; rows (a,1) and (b,x) give {"a":1,"b":"x"}.
            params.put(row.getString("saveparamkey"), row.get("saveparamvalue"));
        }
        return params.isEmpty() ? null : JSON.toJSONString(params);
    }

    /**
     * 排序，如 "billno asc, id desc"
     */
    public String getOrderBy() {
        String orderBy = api.getString("order_by_hide");
        // A non-empty hidden value wins over the order entries.
        if (StringUtil.isNotEmpty(orderBy)) {
            return orderBy;
        }
        // Each entry becomes "field mode", joined with ", "; with no entries the result is an
        // empty string.
        return api.getDynamicObjectCollection("orderby_entry").stream()
                .map(row -> row.getString("order_field") + " " + row.getString("order_mode")).collect(Collectors.joining(", "));
    }

    public boolean isDyObjResult() {
        return api.getBoolean("isdyobjresult");
    }

    /**
     * 响应参数对应的属性（完整路径）
     */
    public Set<String> getSelectSet() {
        // A LinkedHashSet keeps response order and drops duplicate and empty property names.
        return responseList.stream().map(BaseApiParamModel::getPropName).filter(StringUtil::isNotEmpty)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 加载单据的字段，逗号分隔
     */
    public String getQuerySelect() {
        Set<String> fields = new LinkedHashSet<>();
        // id always comes first and is not repeated: response properties billno, id and org give
        // "id,billno,org".
        fields.add("id");
        fields.addAll(getSelectSet());
        return String.join(",", fields);
    }

    /**
     * 附加数据分录（extentity）中的值，没有该行时取同名字段
     */
    private static Object getExtOrField(DynamicObject api, String key) {
        // The first extentity row with a matching ext_key wins, even when its value is null; the
        // field is read only when no row matches.
        for (DynamicObject row : api.getDynamicObjectCollection("extentity")) {
            if (key.equals(row.getString("ext_key"))) {
                return row.get("ext_value");
            }
        }
        return api.get(key);
    }
}
