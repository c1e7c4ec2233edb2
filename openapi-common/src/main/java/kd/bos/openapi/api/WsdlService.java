/*
 * Maps a custom API class name to its namespace string.
 */
package kd.bos.openapi.api;

/**
 * WSDL服务：自定义API类的命名空间，由 DispatchApiServiceHelper 按名称调用
 */
public interface WsdlService {

    String genNameSpace(String className);
}
