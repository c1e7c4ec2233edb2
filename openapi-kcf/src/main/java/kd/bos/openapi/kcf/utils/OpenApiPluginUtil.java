/*
 * Resolves the global authentication plugin class and its app id. It reads a system parameter
 * holding a JSON array of plugin entries first and falls back to tenant configuration. Both values
 * are returned in a two-entry map keyed by the passed key and api_global_pluginappid.
 */
package kd.bos.openapi.kcf.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.security.ApiAuthConstant;

/**
 * 扩展插件的配置
 */
public class OpenApiPluginUtil {

    /**
     * 全局认证插件：参数 key（如 api_global_authplugin）的值为插件列表json，取第一个启用（Enabled）的插件的
     * ClassName 与 api_global_pluginappid；没有时取租户配置 OpenApi.AuthExt.ClassName 与 OpenApi.AuthExt.AppId。
     * 返回 {key: 插件类, api_global_pluginappid: 应用}
     */
    public static Map<String, String> getAuthPluginClass(String key, String accountId) {
        String className = null;
        String appId = null;
        OpenApiDataService service = OpenApiDataServiceFactory.getOpenApiDataService();
        // With no data service, the parameter is treated as absent, and the tenant configuration
        // is used.
        String pluginInfo = service == null ? null : service.getSysParameter(key, "");
        if (StringUtil.isNotEmpty(pluginInfo)) {
            // Each array element must be a JSON object; malformed JSON makes parseArray throw out
            // of this method.
            List<JSONObject> plugins = JSON.parseArray(pluginInfo, JSONObject.class);
            for (JSONObject plugin : plugins) {
                // Enabled must read as Boolean.TRUE; a missing flag reads as null and is skipped,
                // and only the first enabled entry is used.
                if (Boolean.TRUE.equals(plugin.getBoolean("Enabled"))) {
                    className = plugin.getString("ClassName");
                    appId = plugin.getString("api_global_pluginappid");
                    break;
                }
            }
        }
        // The fallback replaces both values together: an enabled entry lacking either ClassName or
        // the app id is discarded, e.g. a ClassName with no app id yields the two configured
        // values instead.
        if (StringUtil.isEmpty(className) || StringUtil.isEmpty(appId)) {
            // Without a request context, the tenant id passed to McConfigUtil is null.
            String tenantId = RequestContext.get() == null ? null : RequestContext.get().getTenantId();
            className = McConfigUtil.getPropertyByTenantWithDefault(tenantId, ApiAuthConstant.MC_AUTH_CLASS_NAME, "");
            appId = McConfigUtil.getPropertyByTenantWithDefault(tenantId, ApiAuthConstant.MC_AUTH_APPID, "");
        }
        Map<String, String> pluginMap = new HashMap<>(2);
        // Both values can be empty strings when neither source supplies them.
        pluginMap.put(key, className);
        pluginMap.put("api_global_pluginappid", appId);
        return pluginMap;
    }
}
