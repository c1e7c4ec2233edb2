/*
 * Lists the authentication methods by their string id and tests whether an id is known.
 */
package kd.bos.service.authorize.model;

/**
 * 认证方式，id 与访问策略类型的编码一致
 */
public enum AuthTypeEnum {
    AUTH_ACCESS_TOKEN("1"),
    AUTH_DIGEST("2"),
    AUTH_JWT("3"),
    AUTH_BASIC("4"),
    AUTH_SIGN("5"),
    AUTH_EXTEND("6");

    private final String id;

    AuthTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static boolean isValid(String id) {
        for (AuthTypeEnum type : values()) {
            // The comparison is exact string equality, so "01" or a null id returns false.
            if (type.id.equals(id)) {
                return true;
            }
        }
        return false;
    }
}
