/*
 * Outcome of one authentication: a status flag, with a message on failure, or on success the data
 * center, app id, app number and an optional agent user id. The fail and success factories each
 * set only their own fields and leave the rest null.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

/**
 * 一次认证的结果
 */
public class AuthResult implements Serializable {

    private static final long serialVersionUID = -6655385436129860434L;

    private boolean status;
    private String message;
    private String accountId;
    private Long thirdId;
    private Long agentUserId;
    private String thirdAppNumber;

    /**
     * Leaves accountId, thirdId, agentUserId and thirdAppNumber null; the message itself is not
     * checked.
     */
    public static AuthResult fail(String message) {
        AuthResult result = new AuthResult();
        result.setStatus(false);
        result.setMessage(message);
        return result;
    }

    /**
     * The argument order is accountId, thirdId, thirdAppNumber, agentUserId, which differs from
     * the field order. The two Long arguments can be swapped without a compile error.
     */
    public static AuthResult success(String accountId, Long thirdId, String thirdAppNumber, Long agentUserId) {
        AuthResult result = new AuthResult();
        result.setStatus(true);
        result.setAccountId(accountId);
        result.setThirdId(thirdId);
        result.setThirdAppNumber(thirdAppNumber);
        result.setAgentUserId(agentUserId);
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getThirdId() {
        return thirdId;
    }

    public void setThirdId(Long thirdId) {
        this.thirdId = thirdId;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getThirdAppNumber() {
        return thirdAppNumber;
    }

    public void setThirdAppNumber(String thirdAppNumber) {
        this.thirdAppNumber = thirdAppNumber;
    }
}
