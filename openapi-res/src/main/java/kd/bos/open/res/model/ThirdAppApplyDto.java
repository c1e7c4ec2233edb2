/*
 * Plain serializable holder used as the response type when the resource server is queried; all
 * three fields stay null until set.
 */
package kd.bos.open.res.model;

import java.io.Serializable;

/**
 * 三方应用授权申请记录：资源服务器为本数据中心开通的公钥、AccessToken与密钥
 */
public class ThirdAppApplyDto implements Serializable {

    /**
     * Fixed serialization id; serialized instances stay compatible only while it is unchanged.
     */
    private static final long serialVersionUID = 5046713390815962723L;

    private String publickey;
    private String accesstoken;
    private String secretKey;

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getAccesstoken() {
        return accesstoken;
    }

    public void setAccesstoken(String accesstoken) {
        this.accesstoken = accesstoken;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
