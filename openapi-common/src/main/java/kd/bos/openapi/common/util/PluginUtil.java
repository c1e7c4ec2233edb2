/*
 * Turns the stored plugin text of an interface into Plugin objects, choosing between parsing a
 * JSON array and wrapping a single bare class name.
 */
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.metadata.Plugin;

/**
 * 接口上注册的扩展插件（plugin 字段）
 */
public class PluginUtil {

    /**
     * 字段为插件列表的JSON数组；旧版保存的是单个插件类名，视为一个启用的插件；空时为空列表
     */
    public static List<Plugin> getPlugins(String pluginInfo) {
        List<Plugin> plugins = new ArrayList<>();
        // Null, empty and whitespace-only text all return the new empty list, which the caller may
        // add to.
        if (StringUtil.isEmpty(pluginInfo) || pluginInfo.trim().isEmpty()) {
            return plugins;
        }
        // When the trimmed text starts with "[", the list returned is the one fastjson builds, not
        // the one created above.
        if (pluginInfo.trim().startsWith("[")) {
            return JSON.parseArray(pluginInfo, Plugin.class);
        }
        Plugin plugin = new Plugin();
        plugin.setClassName(pluginInfo.trim());
        plugins.add(plugin);
        return plugins;
    }
}
