/*
 * Pairs a ciphertext with its digital envelope. Values are set only through valueOf, because the
 * class has no setters.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 加密结果：密文与数字信封（加密密钥的密文）
 */
public class EncryptInfo implements Serializable {

    private static final long serialVersionUID = -2309671425510877319L;

    private String encryptInfo;
    private String dgtlEnvlp;

    /**
     * Neither argument is checked, so either one may be null.
     */
    public static EncryptInfo valueOf(String encryptInfo, String dgtlEnvlp) {
        EncryptInfo info = new EncryptInfo();
        info.encryptInfo = encryptInfo;
        info.dgtlEnvlp = dgtlEnvlp;
        return info;
    }

    public String getEncryptInfo() {
        return encryptInfo;
    }

    public String getDgtlEnvlp() {
        return dgtlEnvlp;
    }
}
