/*
 * Serializable holder for one app's access-control data, mostly plain fields with getters and
 * setters and no validation. add is the only method with logic: it fills the allowed-API map keyed
 * by API service ID, creating the map on first use.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 某个应用下的访问权限控制信息。
 *
 **/
public class ThirdAppAclModel implements Serializable {

    /**
     * 参数版本号
     *
     */
    private int version;

    private boolean appAccess;

    private boolean allowAllApi;

    private String accessUrl;

    private String userId;

    /**
     * 应用启用最近的时间
     */
    private Date lastEnableTime;

    /**
     * 应用停用最近的时间
     */
    private Date lastStopTime;

    private String thirdAppCode;

    /**
     * Held separately from allowApiMap, so setting it does not add it to the map.
     */
    private ApiAclInfoModel currentApi;

    /**
     * Null until add or setAllowApiMap runs. Keys come from getApiServiceId, so adding a second
     * entry with the same ID replaces the first.
     */
    private Map<String, ApiAclInfoModel> allowApiMap;

    private boolean isAgencyUser;

    /**
     * 代开户模式下，key 为代开户用户ID,value为状态
     */
    private Map<Long, Integer> agencyUserMap;

    /**
     * A null argument is ignored and leaves a null map null.
     */
    public void add(ApiAclInfoModel apiAclInfo) {
        if (apiAclInfo == null) {
            return;
        }
        if (this.allowApiMap == null) {
            allowApiMap = new HashMap<String, ApiAclInfoModel>();
        }
        allowApiMap.put(apiAclInfo.getApiServiceId(), apiAclInfo);
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAppAccess() {
        return appAccess;
    }

    public void setAppAccess(boolean appAccess) {
        this.appAccess = appAccess;
    }

    public boolean isAllowAllApi() {
        return allowAllApi;
    }

    public void setAllowAllApi(boolean allowAllApi) {
        this.allowAllApi = allowAllApi;
    }

    /**
     * Returns the field itself, so the result may be null and changes made by callers affect this
     * object.
     */
    public Map<String, ApiAclInfoModel> getAllowApiMap() {
        return allowApiMap;
    }

    /**
     * Stores the given map as is, and later add calls write into that same map.
     */
    public void setAllowApiMap(Map<String, ApiAclInfoModel> allowApiMap) {
        this.allowApiMap = allowApiMap;
    }

    public ApiAclInfoModel getCurrentApi() {
        return currentApi;
    }

    public void setCurrentApi(ApiAclInfoModel currentApi) {
        this.currentApi = currentApi;
    }

    public String getThirdAppCode() {
        return thirdAppCode;
    }

    public void setThirdAppCode(String thirdAppCode) {
        this.thirdAppCode = thirdAppCode;
    }

    public Date getLastEnableTime() {
        return lastEnableTime;
    }

    public void setLastEnableTime(Date lastEnableTime) {
        this.lastEnableTime = lastEnableTime;
    }

    public Date getLastStopTime() {
        return lastStopTime;
    }

    public void setLastStopTime(Date lastStopTime) {
        this.lastStopTime = lastStopTime;
    }

    public boolean isAgencyUser() {
        return isAgencyUser;
    }

    public void setAgencyUser(boolean agencyUser) {
        isAgencyUser = agencyUser;
    }

    /**
     * Null unless setAgencyUserMap has been called, and returned without copying.
     */
    public Map<Long, Integer> getAgencyUserMap() {
        return agencyUserMap;
    }

    public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
        this.agencyUserMap = agencyUserMap;
    }
}
