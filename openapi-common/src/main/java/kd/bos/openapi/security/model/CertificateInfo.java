/*
 * Serializable certificate record with no fields of its own beyond the serial version id.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 第三方应用验签用的证书信息，Open3rdappsDto.certMaps的值
 */
public class CertificateInfo implements Serializable {

    private static final long serialVersionUID = 2947339465721519637L;
}
