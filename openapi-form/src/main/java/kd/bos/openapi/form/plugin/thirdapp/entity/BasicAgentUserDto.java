/*
 * Carries one agent-user binding row: the owning record's id, the row's own id, its position, the
 * bound user id, a key string and an enabled flag. Two static factories fill it from a
 * DynamicObject row. ofThirdApp reads a saved row and takes the owning id from its parent's "id".
 * ofBasicAuthEdit reads an edit row and takes the owning id from its parent's "thirdId". Both
 * return an all-null instance when given null, and neither sets the start or end date.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BasicAgentUserDto extends CommonEntryDto implements Serializable {

    private static final long serialVersionUID = 2712692753985524205L;

    private Long agentUserId;

    private String secretKey;

    private Boolean status;

    private Date startDate;

    private Date endDate;

    public BasicAgentUserDto() {
    }

    

    /**
     * Leaves startDate and endDate null; only their setters fill them.
     */
    public BasicAgentUserDto(Long fid, Long entryId, Integer seq,
                             Long agentUserId, String secretKey, Boolean status) {
        super(fid, entryId, seq);
        this.agentUserId = agentUserId;
        this.secretKey = secretKey;
        this.status = status;
    }

    /**
     * The row's parent must be a DynamicObject, or the cast on getParent fails; seq comes from the
     * row's own "seq" field.
     */
    public static BasicAgentUserDto ofThirdApp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new BasicAgentUserDto();
        }
        return new BasicAgentUserDto(((DynamicObject) dynamicObject.getParent()).getLong("id"),
                dynamicObject.getLong("id"), dynamicObject.getInt("seq"),
                dynamicObject.getLong("agentuserid.id"), dynamicObject.getString("basesigncode"),
                dynamicObject.getBoolean("basicstatus"));

    }
    
    /**
     * Unlike ofThirdApp, this leaves seq null and reads the row id from "basicauthid" rather than
     * "id".
     */
    public static BasicAgentUserDto ofBasicAuthEdit(DynamicObject dynamicObject) {
    	BasicAgentUserDto dto = new BasicAgentUserDto();
    	if (dynamicObject == null) {
            return dto;
        }
    	dto.setAgentUserId(dynamicObject.getLong("agentuserid.id"));
    	dto.setEntryId(dynamicObject.getLong("basicauthid"));
    	dto.setFid(((DynamicObject) dynamicObject.getParent()).getLong("thirdId"));
    	dto.setSecretKey(dynamicObject.getString("basesigncode"));
    	dto.setStatus(dynamicObject.getBoolean("basicstatus"));
    	
    	return dto;
    }

    public Long getAgentUserId() {
        return agentUserId;
    }

    public void setAgentUserId(Long agentUserId) {
        this.agentUserId = agentUserId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
