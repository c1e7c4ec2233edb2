/*
 * Both are boxed Long constants, so compare them with equals rather than ==.
 */
package kd.bos.openapi.common.constant;

/**
 * 开放平台应用参数所在的组织（根组织）与账簿
 */
public class ConfigConstant {

    public static final Long OPEN_SYS_PARAMS_ORG_ID = 100000L;
    public static final Long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;
}
