/*
 * Bean naming one extension plugin class and the plugin types it implements. The no-argument
 * constructor and the setters let bean-style JSON libraries rebuild it. The types set is stored
 * and returned by reference, not copied.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.openapi.common.constant.PluginType;

/**
 * 接口上启用的扩展插件：类名与实现的插件类型，以JSON数组保存在接口的 hiddenplugin
 */
public class PluginInfo implements Serializable {

    private static final long serialVersionUID = 1287702843925377413L;

    private String className;
    private Set<PluginType> types;

    public PluginInfo() {
    }

    public PluginInfo(String className, Set<PluginType> types) {
        this.className = className;
        this.types = types;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Set<PluginType> getTypes() {
        return types;
    }

    public void setTypes(Set<PluginType> types) {
        this.types = types;
    }
}
