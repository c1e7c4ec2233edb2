/*
 * Serializable carrier for the three inputs to an IP check: the request IP, the numeric id of the
 * third-party app and the data center, each set separately.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * IP校验的入参：请求IP、第三方应用id与数据中心
 */
public class ApiIpInfoDto implements Serializable {

    private static final long serialVersionUID = 1868306247934406813L;

    private String ip;
    /**
     * The app is identified by its numeric id here, unlike ApiIpInfo, which carries the app
     * number.
     */
    private Long thirdId;
    private String accountId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
