/*
 * Builds a plugin object from its class name with ApiUtil.newInstance, casts it to the plugin
 * interface it is expected to implement, and calls that interface's single method: the
 * authentication extension or the request body deserializer.
 */
package kd.bos.openapi.kcf.utils;

import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.security.custom.ApiAuthCustomService;

/**
 * 调用应用的扩展插件；插件类与本程序同在一个类路径，appId 为插件所属应用
 */
public class ApiPluginRpcHelper {

    /**
     * 认证扩展插件，返回 ApiCommonResult&lt;AuthResult&gt;
     */
    public static Object authExt(String appId, String className) {
        // A class that does not implement ApiAuthCustomService fails here with a
        // ClassCastException.
        return ((ApiAuthCustomService) ApiUtil.newInstance(className)).authExt();
    }

    /**
     * 请求反序列化插件，返回请求参数（Map 或文本）
     */
    public static Object deserializer(String appId, String pluginClass, String body, String contentType) {
        return ((ApiDeserializerPlugin) ApiUtil.newInstance(pluginClass)).deserializer(body, contentType);
    }
}
