/*
 * The names ApiPlugin and ApiSerializerPlugin match the interfaces of those names.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口扩展插件的类型
 */
public enum PluginType {
    ApiPlugin,
    ApiSerializerPlugin,
    ApiDeserializerPlugin
}
