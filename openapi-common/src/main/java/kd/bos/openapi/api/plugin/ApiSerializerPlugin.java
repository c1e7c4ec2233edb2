/*
 * Having a single abstract method, it can be implemented by a lambda.
 */
package kd.bos.openapi.api.plugin;

/**
 * 响应序列化插件：把接口结果的数据转为要返回的数据
 */
public interface ApiSerializerPlugin {

    Object serializer(Object data);
}
