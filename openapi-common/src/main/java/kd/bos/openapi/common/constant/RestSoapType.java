/*
 * Three formats: REST, and SOAP in versions 1.1 and 1.2.
 */
package kd.bos.openapi.common.constant;

/**
 * 请求报文类型
 */
public enum RestSoapType {
    REST,
    SOAP1_1,
    SOAP1_2
}
