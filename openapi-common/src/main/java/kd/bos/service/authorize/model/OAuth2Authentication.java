/*
 * Serializable record of what a token authenticates: the token with its expiry, the data center,
 * the app number and, for user tokens, the user id and name.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * 令牌代表的认证：数据中心、第三方应用与用户（应用令牌没有用户）
 */
public class OAuth2Authentication implements Serializable {

    private static final long serialVersionUID = 5529641093728472063L;

    /**
     * Holds the AccessTokenInfo object itself, so the expiry comes from token.getExpireTime() and
     * is 0 if it was never set.
     */
    private AccessTokenInfo token;
    private String accountId;
    private String thirdAppNumber;
    /**
     * userId and userName are set independently; nothing keeps the two consistent.
     */
    private Long userId;
    private String userName;

    public AccessTokenInfo getToken() {
        return token;
    }

    public void setToken(AccessTokenInfo token) {
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
