/*
 * Immutable request body for getting an app token: app id, its secret, tenant and data center, all
 * set only in the constructor.
 */
package kd.bos.openapi.security.oauth.token;

/**
 * /api/getAppToken.do 的请求体：应用编码与其 AccessToken 认证密钥（appSecuret）
 */
public class ApiAppTokenRequestDto {

    private final String appId;
    private final String appSecuret;
    private final String tenantid;
    private final String accountId;

    /**
     * All four are strings, in the order id, secret, tenant, data center; none of them is
     * validated.
     */
    public ApiAppTokenRequestDto(String appId, String appSecuret, String tenantid, String accountId) {
        this.appId = appId;
        this.appSecuret = appSecuret;
        this.tenantid = tenantid;
        this.accountId = accountId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecuret() {
        return appSecuret;
    }

    public String getTenantid() {
        return tenantid;
    }

    public String getAccountId() {
        return accountId;
    }
}
