/*
 * Looks up API definitions by exact address. findApiId queries only the id column.
 * getApiModelFromCache then loads the full record from the platform data cache and wraps it in an
 * ApiModel. Both return null when no record has that address.
 */
package kd.bos.openapi.base.dataservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按地址取接口定义
 */
public class OpenApiDataUtil {

    private static final String API = "openapi_apilist";

    /**
     * 地址（urlformat）为该值的接口，完整记录取自平台的数据缓存；没有时为 null
     */
    public static ApiModel getApiModelFromCache(String urlformat) {
        Object id = findApiId(urlformat);
        DynamicObject full = id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, API);
        return full == null ? null : new ApiModel(full);
    }

    /**
     * 地址（urlformat）为该值的接口的id；没有时为 null
     */
    public static Object findApiId(String urlformat) {
        // The filter is an equality on urlformat, so template addresses are matched only when
        // given literally.
        DynamicObject api = QueryServiceHelper.queryOne(API, "id", new QFilter[]{new QFilter("urlformat", "=", urlformat)});
        return api == null ? null : api.get("id");
    }
}
