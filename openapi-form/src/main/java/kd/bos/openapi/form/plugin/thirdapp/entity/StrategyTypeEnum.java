/*
 * Links three strategy categories, coded "1" to "3", each to a name string. getByType scans the
 * constants in declaration order for a case-insensitive code match. It throws OpenApiException
 * with Data_NotFound when nothing matches, null included.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public enum StrategyTypeEnum {

    AUTH("1", "btauth"),

    ENCRYPT("2", "btencrypt"),

    ACCESSCONTROL("3", "btacesscontrol");


    public static StrategyTypeEnum getByType(String type) {
        for (StrategyTypeEnum typeEnum : values()) {
            if (typeEnum.getType().equalsIgnoreCase(type)) {
                return typeEnum;
            }
        }
        throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any StrategyTypeEnum for %s, please check it.", type));
    }

    /**
     * These fields are not final, but no setter writes them after construction.
     */
    private String type;
    private String name;


    StrategyTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }


    public String getName() {
        return name;
    }
}
