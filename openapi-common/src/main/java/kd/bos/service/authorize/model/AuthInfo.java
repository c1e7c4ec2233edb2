/*
 * Mutable serializable holder for everything one authentication attempt may need: auth type,
 * access token, data center, app number, JWT details, and the request headers and body used for
 * signature checks. The class itself checks none of these fields.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 一次认证的入参
 */
public class AuthInfo implements Serializable {

    private static final long serialVersionUID = 4425137626125862396L;

    /**
     * Meant to hold an AuthTypeEnum id such as "1" or "5"; AuthTypeEnum.isValid can test it, but
     * nothing in this class does.
     */
    private String authType;
    private String accessToken;
    private String accountId;
    private String thirdAppNumber;
    /**
     * The JwtInfo type is used raw, because the field does not fix its type parameter.
     */
    private JwtInfo jwtInfo;
    /**
     * 签名认证用：请求头（名为小写）与请求体
     */
    private Map<String, String> headers;
    private String body;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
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

    public JwtInfo getJwtInfo() {
        return jwtInfo;
    }

    public void setJwtInfo(JwtInfo jwtInfo) {
        this.jwtInfo = jwtInfo;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The map is stored as passed, so any later change the caller makes to it shows through here.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
