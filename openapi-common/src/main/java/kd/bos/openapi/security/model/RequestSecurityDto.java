/*
 * Adds a type parameter for the plain data to the shared security fields, and declares no fields
 * of its own.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 请求加密、加签的报文，T 为加密前数据的类型
 */
public class RequestSecurityDto<T> extends CommonSecurityDto implements Serializable {

    private static final long serialVersionUID = 4730518690826377710L;
}
