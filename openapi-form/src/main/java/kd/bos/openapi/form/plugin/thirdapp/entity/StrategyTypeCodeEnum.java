/*
 * Maps each strategy type code string to a fixed Long id. getByType finds the constant whose code
 * matches, ignoring case. It throws OpenApiException with Data_NotFound when none matches.
 * getIdByTypeCode goes through getByType and returns that constant's id. The public String
 * constants repeat the codes as compile-time values.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public enum StrategyTypeCodeEnum {

    ACCESS_TOKEN(1651447550714079232L, "1"),

    DIGEST_AUTH(1651448506176529408L, "2"),

    BASIC_AUTH(1651449551145428992L, "4"),

    SIGN_AUTH(1651452780272968704L, "5"),

    API_AUTH_EXT(1743520001974892544L, "6"),

    ENCRYPT_AES(1651455957240145920L, "31"),

    ENCRYPT_SM4(1651456486427091968L, "32"),

    IP_POLICY(1651453463273433088L, "11");

    public static final String ACCESS_TOKEN_CODE = "1";

    public static final String DIGEST_AUTH_CODE = "2";

    /**
     * No enum constant carries "3", so calling getByType or getIdByTypeCode with this code throws.
     */
    public static final String JWT_AUTH_CODE = "3";

    public static final String BASIC_AUTH_CODE = "4";

    public static final String SIGN_AUTH_CODE = "5";

    public static final String API_AUTH_EXT_CODE = "6";

    public static final String ENCRYPT_AES_CODE = "31";

    public static final String ENCRYPT_SM4_CODE = "32";

    public static final String IP_POLICY_CODE = "11";

    private final Long id;
    private final String type;

    /**
     * A null type matches nothing, because equalsIgnoreCase returns false for null. The call then
     * ends in the exception, with "null" in the message.
     */
    public static StrategyTypeCodeEnum getByType(String type) {
        for (StrategyTypeCodeEnum typeEnum : values()) {
            if (typeEnum.getType().equalsIgnoreCase(type)) {
                return typeEnum;
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any StrategyTypeNumEnum for %s, please check it.", type));
    }

    /**
     * For example, "31" resolves to ENCRYPT_AES and returns its id, while an unknown code
     * propagates the exception from getByType.
     */
    public static Long getIdByTypeCode(String code) {
        return getByType(code).getId();
    }


    StrategyTypeCodeEnum(Long id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Long getId() {
        return id;
    }
}
