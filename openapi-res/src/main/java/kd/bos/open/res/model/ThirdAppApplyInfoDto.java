/*
 * Serializable query holding only the account id; ThirdAppApplyClientServiceImpl sends it to the
 * resource server and also passes the same id to the signing call.
 */
package kd.bos.open.res.model;

import java.io.Serializable;

/**
 * 三方应用授权申请记录的查询条件
 */
public class ThirdAppApplyInfoDto implements Serializable {

    private static final long serialVersionUID = -7712905383371467218L;

    private String accountId;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
