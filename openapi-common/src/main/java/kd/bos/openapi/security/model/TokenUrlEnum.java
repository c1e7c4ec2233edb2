/*
 * Lists the paths of the token endpoints and finds one by its exact path.
 */
package kd.bos.openapi.security.model;

/**
 * 令牌接口的地址（kapi 之后的部分）
 */
public enum TokenUrlEnum {
    GET_TOKEN("/oauth2/getToken");

    private final String url;

    TokenUrlEnum(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * 不是令牌接口时为 null
     */
    public static TokenUrlEnum getToken(String url) {
        for (TokenUrlEnum token : values()) {
            // The match is exact and case-sensitive, so "/oauth2/getToken/" or a null url returns
            // null.
            if (token.url.equals(url)) {
                return token;
            }
        }
        return null;
    }
}
