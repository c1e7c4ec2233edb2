/*
 * Serializable class with no fields of its own beyond the serial version id.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 加密请求报文的数据类型（数据只以密文传送）
 */
public class TestInfoRequest implements Serializable {

    private static final long serialVersionUID = -6125270388153296644L;
}
