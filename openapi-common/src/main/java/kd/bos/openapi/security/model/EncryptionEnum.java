/*
 * Maps stored encryption codes to algorithm names.
 */
package kd.bos.openapi.security.model;

/**
 * 报文加密算法，code 为第三方应用加密策略中保存的值
 */
public enum EncryptionEnum {
    AES(1L),
    SM4(2L);

    private final Long code;

    EncryptionEnum(Long code) {
        this.code = code;
    }

    /**
     * 算法名，未知的 code 得到 null
     */
    public static String getEncryption(Long code) {
        for (EncryptionEnum item : values()) {
            // item.code is never null, so a null argument matches nothing and returns null, as an
            // unknown code such as 3L does.
            if (item.code.equals(code)) {
                return item.name();
            }
        }
        return null;
    }
}
