/*
 * Reads a third-party app's access settings from its record on each call and answers whether the
 * app may call a given API. isApiAllowed builds on getThirdAppAclModel, so a missing app means the
 * call is denied. The remove methods evict cached API models by URL format.
 */
package kd.bos.openapi.base.acl;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.openapi.base.model.ApiAclInfoModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.base.util.ThirdAppSecurityUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 第三方应用的接口访问控制
 */
public class ApilAclManager {

    public static Long getThirdIdByNum(String thirdAppNumber, String accountId) {
        return ThirdAppSecurityUtil.getThirdIdByNum(thirdAppNumber, accountId);
    }

    /**
     * 应用已启用，且可调用全部接口或该接口在其可调用接口中
     */
    public static boolean isApiAllowed(Long thirdId, String apiId) {
        ThirdAppAclModel model = getThirdAppAclModel(thirdId);
        return model != null && model.isAppAccess() && (model.isAllowAllApi() || model.getAllowApiMap().containsKey(apiId));
    }

    /**
     * 应用的访问控制信息：是否启用、可否调用全部接口、可调用的接口（按接口id）；应用不存在时为 null
     */
    public static ThirdAppAclModel getThirdAppAclModel(Long thirdId) {
        // A null id returns null without loading anything.
        DynamicObject app = thirdId == null ? null : BusinessDataServiceHelper.loadSingle(thirdId, ThirdAppSecurityUtil.THIRD_APP);
        if (app == null) {
            return null;
        }
        ThirdAppAclModel model = new ThirdAppAclModel();
        // The enable field is compared with the string "1"; any other value leaves access off.
        model.setAppAccess("1".equals(app.getString("enable")));
        model.setAllowAllApi(app.getBoolean("allowallapi"));
        model.setAllowApiMap(new HashMap<>());
        app.getDynamicObjectCollection("entryentity").forEach(row -> {
            DynamicObject api = row.getDynamicObject("apiservice");
            // Entry rows without an API are skipped; the key is turned into a string so it can
            // match the string apiId checked in isApiAllowed.
            if (api != null) {
                model.add(new ApiAclInfoModel(String.valueOf(api.getPkValue()), api.getString("urlformat")));
            }
        });
        return model;
    }

    /**
     * 清除该地址接口缓存的模型，下次调用时重新加载
     */
    public static void removeApiAclModel(String urlformat) {
        LocalCacheUtil.removeApiModelCache(urlformat);
    }

    /**
     * 清除所选接口缓存的模型
     */
    public static void removeApiAclInfoModel(ListSelectedRowCollection rows) {
        // Only urlformat is loaded for the selected primary keys, then each one's cache entry is
        // removed.
        for (DynamicObject api : BusinessDataServiceHelper.load("openapi_apilist", "urlformat",
                new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues())})) {
            removeApiAclModel(api.getString("urlformat"));
        }
    }
}
