/*
 * Carries the configuration of one third-party application as a serializable bean: identity,
 * enable state and validity dates, which authentication modes are on with their sign types and
 * keys, certificates, encryption and result-signing flags, and a per-API encryption map. Apart
 * from isEncryptApi, every method is a plain getter or setter with no checks, so nulls and
 * defaults pass straight through. isEncryptApi needs setEncryptApiMap to have been called first.
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Open3rdappsDto implements Serializable {

    private static final long serialVersionUID = -8192041705339873541L;

    private String number;
    /**
     * enable (boolean) and status (free String) are stored separately, and nothing here keeps them
     * consistent.
     */
    private boolean enable;
    private Long fid;
    private String status;
    private String whiteList;
    private String name;
    private String authType;
    /**
     * A wrapper Long, so it stays null until set; its code values are not interpreted in this
     * class.
     */
    private Long encryption;

    /**
     * Each is*Enable flag defaults to false, so a mode is off until its setter is called; the
     * matching sign type and key fields are kept independently of the flag.
     */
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
    /**
     * Stored and returned as the same map instance, so callers share and can mutate it.
     */
    private Map<String, CertificateInfo> certMaps;

    private boolean isEncryptAllApi;
    /**
     * 是否允许所有客服用户调用
     */
    private boolean isAllowAllUser;
    /**
     * 接口的返回值是否需要加签
     */
    private boolean isResultSignHandle;
    /**
     * Maps the part of an API url after "kapi" to a flag string; isEncryptApi treats only "1" (any
     * case) as encrypted.
     */
    private Map<String, String> encryptApiMap;

    /**
     * A plain non-transient field, so default serialization writes it along with the rest of the
     * configuration.
     */
    private String accessToken; //第三方应用的token
    private List<Long> agentUserIdList;	// 被代理应用userId 列表

    /**
     * 是否开启应用token增强模式
     */
    private boolean isEnhanceToken;

    /**
     * 应用启用开始时间
     */
    private Date enableStartDate;

    /**
     * 应用启用结束时间
     */
    private Date enableEndDate;


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns only the stored flag; enableStartDate and enableEndDate are not consulted.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getWhiteList() {
        return whiteList;
    }

    public void setWhiteList(String whiteList) {
        this.whiteList = whiteList;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Long getSignType() {
        return signType;
    }

    public void setSignType(Long signType) {
        this.signType = signType;
    }

    public Long getEncryption() {
        return encryption;
    }

    public void setEncryption(Long encryption) {
        this.encryption = encryption;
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

    public String getSignShaKey() {
        return signShaKey;
    }

    public void setSignShaKey(String signShaKey) {
        this.signShaKey = signShaKey;
    }

    public Map<String, CertificateInfo> getCertMaps() {
        return certMaps;
    }

    public void setCertMaps(Map<String, CertificateInfo> certMaps) {
        this.certMaps = certMaps;
    }

    public boolean isEncryptAllApi() {
        return isEncryptAllApi;
    }

    /**
     * Decides per URL, independently of isEncryptAllApi. A null or blank url, or one without
     * "kapi", gives false; otherwise the text after the first "kapi" is looked up in
     * encryptApiMap. For example, "/kapi/v2/app/save" has "kapi" at index 1, so the key is
     * "/v2/app/save". A mapped value of "1" gives true, while a missing key yields null and so
     * false.
     */
    public boolean isEncryptApi(String apiUrl) {
        if (apiUrl == null || apiUrl.trim().length() == 0
                || !apiUrl.trim().contains("kapi")) {
            return false;

        } else {
            // The key is cut from the untrimmed url, so trailing spaces stay in it and must match
            // exactly; a null encryptApiMap throws NullPointerException here.
            return "1".equalsIgnoreCase(
                    getEncryptApiMap().get(apiUrl.substring(apiUrl.indexOf("kapi") + 4)));
        }
    }

    public void setEncryptAllApi(boolean encryptAllApi) {
        isEncryptAllApi = encryptAllApi;
    }

    public boolean isAllowAllUser() {
        return isAllowAllUser;
    }

    public void setAllowAllUser(boolean allowAllUser) {
        isAllowAllUser = allowAllUser;
    }

    public Map<String, String> getEncryptApiMap() {
        return encryptApiMap;
    }

    public void setEncryptApiMap(Map<String, String> encryptApiMap) {
        this.encryptApiMap = encryptApiMap;
    }

    public boolean isResultSignHandle() {
        return isResultSignHandle;
    }

    public void setResultSignHandle(boolean resultSignHandle) {
        isResultSignHandle = resultSignHandle;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<Long> getAgentUserIdList() {
        return agentUserIdList;
    }

    public void setAgentUserIdList(List<Long> agentUserIdList) {
        this.agentUserIdList = agentUserIdList;
    }

    public boolean isEnhanceToken() {
        return isEnhanceToken;
    }

    public void setEnhanceToken(boolean enhanceToken) {
        isEnhanceToken = enhanceToken;
    }

    public Date getEnableStartDate() {
        return enableStartDate;
    }

    /**
     * Stores the caller's Date instance itself, so later changes to that object show through the
     * getter.
     */
    public void setEnableStartDate(Date enableStartDate) {
        this.enableStartDate = enableStartDate;
    }

    public Date getEnableEndDate() {
        return enableEndDate;
    }

    public void setEnableEndDate(Date enableEndDate) {
        this.enableEndDate = enableEndDate;
    }
}
