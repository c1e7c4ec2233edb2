/*
 * Serializable bean for JWT authentication that holds the token text, the data center and the app
 * number.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * JWT认证的入参：解码后的jwt、数据中心与第三方应用编码
 */
public class JwtInfo<T> implements Serializable {

    private static final long serialVersionUID = -4196534373361529212L;

    /**
     * The jwt is held as plain text; no parsing or checking is done in this class.
     */
    private String jwt;
    private String accountId;
    private String thirdAppNumber;

    public String getJwt() {
        return jwt;
    }

    public void setJwt(String jwt) {
        this.jwt = jwt;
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
}
