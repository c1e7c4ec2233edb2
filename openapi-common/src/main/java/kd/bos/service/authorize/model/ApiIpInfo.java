/*
 * Serializable bean for an IP check that names the app by its number, where ApiIpInfoDto uses the
 * numeric id instead.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * IP校验的入参：请求IP、第三方应用编码与数据中心
 */
public class ApiIpInfo implements Serializable {

    private static final long serialVersionUID = -2170427339562186610L;

    /**
     * The IP is kept as the text given; no format is enforced.
     */
    private String ip;
    private String thirdAppNumber;
    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
