package kd.bos.openapi.thirdapp;

import java.io.Serializable;

/**
 * 第三方应用（third_app）的设置：编码、AccessToken 认证密钥、各认证方式与加密、可调用的接口与IP。
 * is 开头的布尔字段，读写方法不带 is，如 setJwtAuthEnable，属性名为 jwtAuthEnable
 */
public class ThirdAppDto implements Serializable {

    private static final long serialVersionUID = 5804317152905416732L;

    private Long id;
    private String number;
    private String name;
    private String accessToken;
    private long creator;
    private long modifier;
    private String status;
    private boolean enable;
    private boolean allowallapi;
    private boolean allowip;
    private boolean isEnhanceToken;
    private boolean isBasicAuthEnable;
    private boolean isDigestAuthEnable;
    private Long digestSignType;
    private String digestSignKey;
    private boolean isJwtAuthEnable;
    private Long jwtSignType;
    private String jwtShaKey;
    private boolean isSignAuthEnable;
    private Long signType;
    private String signShaKey;
    private boolean isEncryptAllApi;
    private Long encryption;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isAllowallapi() {
        return allowallapi;
    }

    public void setAllowallapi(boolean allowallapi) {
        this.allowallapi = allowallapi;
    }

    public boolean isAllowip() {
        return allowip;
    }

    public void setAllowip(boolean allowip) {
        this.allowip = allowip;
    }

    public boolean isEnhanceToken() {
        return isEnhanceToken;
    }

    public void setEnhanceToken(boolean enhanceToken) {
        isEnhanceToken = enhanceToken;
    }

    public boolean isBasicAuthEnable() {
        return isBasicAuthEnable;
    }

    public void setBasicAuthEnable(boolean basicAuthEnable) {
        isBasicAuthEnable = basicAuthEnable;
    }

    public boolean isDigestAuthEnable() {
        return isDigestAuthEnable;
    }

    public void setDigestAuthEnable(boolean digestAuthEnable) {
        isDigestAuthEnable = digestAuthEnable;
    }

    public Long getDigestSignType() {
        return digestSignType;
    }

    public void setDigestSignType(Long digestSignType) {
        this.digestSignType = digestSignType;
    }

    public String getDigestSignKey() {
        return digestSignKey;
    }

    public void setDigestSignKey(String digestSignKey) {
        this.digestSignKey = digestSignKey;
    }

    public boolean isJwtAuthEnable() {
        return isJwtAuthEnable;
    }

    public void setJwtAuthEnable(boolean jwtAuthEnable) {
        isJwtAuthEnable = jwtAuthEnable;
    }

    public Long getJwtSignType() {
        return jwtSignType;
    }

    public void setJwtSignType(Long jwtSignType) {
        this.jwtSignType = jwtSignType;
    }

    public String getJwtShaKey() {
        return jwtShaKey;
    }

    public void setJwtShaKey(String jwtShaKey) {
        this.jwtShaKey = jwtShaKey;
    }

    public boolean isSignAuthEnable() {
        return isSignAuthEnable;
    }

    public void setSignAuthEnable(boolean signAuthEnable) {
        isSignAuthEnable = signAuthEnable;
    }

    public Long getSignType() {
        return signType;
    }

    public void setSignType(Long signType) {
        this.signType = signType;
    }

    public String getSignShaKey() {
        return signShaKey;
    }

    public void setSignShaKey(String signShaKey) {
        this.signShaKey = signShaKey;
    }

    public boolean isEncryptAllApi() {
        return isEncryptAllApi;
    }

    public void setEncryptAllApi(boolean encryptAllApi) {
        isEncryptAllApi = encryptAllApi;
    }

    public Long getEncryption() {
        return encryption;
    }

    public void setEncryption(Long encryption) {
        this.encryption = encryption;
    }
}
