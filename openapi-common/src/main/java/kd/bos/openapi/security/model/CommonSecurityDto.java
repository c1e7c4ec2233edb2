/*
 * Mutable, serializable bean that holds the fields shared by encrypted and signed messages: auth
 * type, app id, data center, URL, signature, ciphertext, digital envelope, nonce and timestamp. It
 * has no logic of its own. RequestSecurityDto extends it, and callers fill and read it through the
 * accessors.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

/**
 * 加解密、验签报文的公共部分
 */
public class CommonSecurityDto implements Serializable {

    private static final long serialVersionUID = -3304633470741327384L;

    /**
     * Holds a text code for the auth type; no value is checked here.
     */
    private String authType;
    private Long thirdId;
    private String accountId;
    private String url;
    private String signature;
    /**
     * Holds the ciphertext of the message data; the digital envelope for the key is held
     * separately in dgtlEnvlp.
     */
    private String encryptData;
    private String dgtlEnvlp;
    /**
     * The nonce and the timestamp are plain strings, so their format is up to the code that builds
     * and checks the signature.
     */
    private String signatureNonce;
    private String timestamp;

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEncryptData() {
        return encryptData;
    }

    public void setEncryptData(String encryptData) {
        this.encryptData = encryptData;
    }

    public String getDgtlEnvlp() {
        return dgtlEnvlp;
    }

    public void setDgtlEnvlp(String dgtlEnvlp) {
        this.dgtlEnvlp = dgtlEnvlp;
    }

    public String getSignatureNonce() {
        return signatureNonce;
    }

    public void setSignatureNonce(String signatureNonce) {
        this.signatureNonce = signatureNonce;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
