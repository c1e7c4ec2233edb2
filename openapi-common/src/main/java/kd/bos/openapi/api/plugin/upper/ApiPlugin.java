package kd.bos.openapi.api.plugin.upper;

/**
 * 标准操作接口的扩展插件：配置在接口上，按类名创建
 */
public interface ApiPlugin {
}
