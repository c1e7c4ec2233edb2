/*
 * Extends ThirdAppDto with the state an app edit form carries: agent-user bindings, the chosen
 * strategy, token values, and the encryption and IP policy rows built by the other DTOs in this
 * package. It is a plain holder. Each getter returns the stored reference itself, so a caller that
 * changes a returned map or list changes this object's contents. Nothing is copied or validated,
 * and each collection field declared here stays null until its setter is called.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.thirdapp.ThirdAppDto;

public class ThirdAppEditDto extends ThirdAppDto implements Serializable {

	private static final long serialVersionUID = 3739512364526694058L;
	//是否已经为当前应用授权代理用户
	private boolean isAgencyUser;
	//授权代理用户
	private Map<Long,Integer> agencyUserMap;
	//绑定代理用户
	private Map<Long, BasicAgentUserDto> agentUserMap;
	//应用名称
	private String title;

	/**
	 * The three strategy fields are stored independently, and nothing here keeps strategyCode,
	 * strategyId and strategyType consistent with each other or with the strategy enums.
	 */
	private String strategyCode;

	private Long strategyId;

	private String strategyType;
	
	/**
	 * Kept as a String rather than a boolean; this class does not fix which values it may hold.
	 */
	private String isNew;

	private String accessTokenOld;

	private Integer accessTokenExpire;

	private List<EncryptApiDto> encryptApiEditList;

	/**
	 * The keys are whatever Long values the caller chooses; the map does not tie them to the
	 * entryId inside each IpPolicyDto.
	 */
	private Map<Long, IpPolicyDto> ipPolicyEditMap;

	/**
	 * Starts false explicitly, while isAgencyUser, also a primitive boolean, starts false by
	 * default.
	 */
	private boolean isShowDownloadCert=false;

	private Long signAgentUserId;

	private String signSecretKey;

	private String authPluginEnable;

	/**
	 * The accessors are named isAgencyUser/setAgencyUser, so tools that follow JavaBeans naming
	 * see this property as "agencyUser".
	 */
	public boolean isAgencyUser() {
		return isAgencyUser;
	}

	public void setAgencyUser(boolean isAgencyUser) {
		this.isAgencyUser = isAgencyUser;
	}

	public Map<Long, Integer> getAgencyUserMap() {
		return agencyUserMap;
	}

	public void setAgencyUserMap(Map<Long, Integer> agencyUserMap) {
		this.agencyUserMap = agencyUserMap;
	}
	

	public Map<Long, BasicAgentUserDto> getAgentUserMap() {
		return agentUserMap;
	}

	public void setAgentUserMap(Map<Long, BasicAgentUserDto> agentUserMap) {
		this.agentUserMap = agentUserMap;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStrategyCode() {
		return strategyCode;
	}

	public void setStrategyCode(String strategyCode) {
		this.strategyCode = strategyCode;
	}

	public Long getStrategyId() {
		return strategyId;
	}

	public void setStrategyId(Long strategyId) {
		this.strategyId = strategyId;
	}

	public String getStrategyType() {
		return strategyType;
	}

	public void setStrategyType(String strategyType) {
		this.strategyType = strategyType;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getAccessTokenOld() {
		return accessTokenOld;
	}

	public void setAccessTokenOld(String accessTokenOld) {
		this.accessTokenOld = accessTokenOld;
	}

	public Integer getAccessTokenExpire() {
		return accessTokenExpire;
	}

	public void setAccessTokenExpire(Integer accessTokenExpire) {
		this.accessTokenExpire = accessTokenExpire;
	}

	public List<EncryptApiDto> getEncryptApiEditList() {
		return encryptApiEditList;
	}

	public void setEncryptApiEditList(List<EncryptApiDto> encryptApiEditList) {
		this.encryptApiEditList = encryptApiEditList;
	}

	public Map<Long, IpPolicyDto> getIpPolicyEditMap() {
		return ipPolicyEditMap;
	}

	public void setIpPolicyEditMap(Map<Long, IpPolicyDto> ipPolicyEditMap) {
		this.ipPolicyEditMap = ipPolicyEditMap;
	}

	public boolean isShowDownloadCert() {
		return isShowDownloadCert;
	}

	public void setShowDownloadCert(boolean showDownloadCert) {
		isShowDownloadCert = showDownloadCert;
	}

	public Long getSignAgentUserId() {
		return signAgentUserId;
	}

	public void setSignAgentUserId(Long signAgentUserId) {
		this.signAgentUserId = signAgentUserId;
	}

	public String getSignSecretKey() {
		return signSecretKey;
	}

	public void setSignSecretKey(String signSecretKey) {
		this.signSecretKey = signSecretKey;
	}

	public String getAuthPluginEnable() {
		return authPluginEnable;
	}

	public void setAuthPluginEnable(String authPluginEnable) {
		this.authPluginEnable = authPluginEnable;
	}

}
