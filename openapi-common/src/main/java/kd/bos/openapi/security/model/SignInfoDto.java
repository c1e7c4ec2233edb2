/*
 * Bean holding the content to sign, a nonce and a date-time string; it has setters but no getters.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 加签的内容、随机数与时间戳
 */
public class SignInfoDto implements Serializable {

    private static final long serialVersionUID = 3580127445062298845L;

    private String content;
    private String signatureNonce;
    private String dateTime;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
