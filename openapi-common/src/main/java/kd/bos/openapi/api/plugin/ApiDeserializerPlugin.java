/*
 * Gets the raw body text and the Content-Type value, both as strings.
 */
package kd.bos.openapi.api.plugin;

/**
 * 请求反序列化插件：把请求报文转为请求参数（Map，或保持为文本）；配置后优先于按Content-Type解析
 */
public interface ApiDeserializerPlugin {

    Object deserializer(String body, String contentType);
}
