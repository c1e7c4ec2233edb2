/*
 * Immutable request body for the login call: the user and the user type, the app token obtained
 * earlier, and the tenant, data center and language. Every field is set once, through the
 * constructor.
 */
package kd.bos.openapi.security.oauth.token;

/**
 * /api/login.do 的请求体：用户（usertype 为其类型，如 Mobile）与 getAppToken.do 得到的应用令牌
 */
public class ApiAccessTokenRequestDto {

    private final String user;
    private final String usertype;
    private final String apptoken;
    private final String tenantid;
    private final String accountId;
    private final String language;

    /**
     * The order is user, usertype, apptoken, tenantid, accountId, language. All six are strings,
     * so swapped arguments still compile.
     */
    public ApiAccessTokenRequestDto(String user, String usertype, String apptoken, String tenantid, String accountId,
            String language) {
        this.user = user;
        this.usertype = usertype;
        this.apptoken = apptoken;
        this.tenantid = tenantid;
        this.accountId = accountId;
        this.language = language;
    }

    public String getUser() {
        return user;
    }

    public String getUsertype() {
        return usertype;
    }

    public String getApptoken() {
        return apptoken;
    }

    public String getTenantid() {
        return tenantid;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getLanguage() {
        return language;
    }
}
