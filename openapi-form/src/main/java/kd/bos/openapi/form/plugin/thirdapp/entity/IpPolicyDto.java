/*
 * Describes one IP policy row: a start and an end address, a policy type and an IP type, all kept
 * as the raw strings from the row. ofThirdApp builds it from a saved row whose parent supplies the
 * owning id. ofEdit builds it from an edit row with the owning id passed in. Both return an
 * all-null instance for a null row. No field is parsed or checked, so a malformed or reversed
 * range passes through unchanged.
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class IpPolicyDto extends CommonEntryDto implements Serializable {

    private String startIp;

    private String endIp;

    private String policyType;

    private String ipType;

    public IpPolicyDto() {
    }

    /**
     * getParent must return a DynamicObject, or the cast throws.
     */
    public static IpPolicyDto ofThirdApp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new IpPolicyDto();
        }
        return new IpPolicyDto(((DynamicObject) dynamicObject.getParent()).getLong("id"),
                dynamicObject.getLong("id"), dynamicObject.getInt("seq"),
                dynamicObject.getString("startip"), dynamicObject.getString("endip"),
                dynamicObject.getString("policytype"), dynamicObject.getString("iptype"));
    }

    /**
     * The row id comes from "thirdipid" and seq is passed as null, so entries built here carry no
     * position.
     */
    public static IpPolicyDto ofEdit(DynamicObject dynamicObject, Long fid) {
        if (dynamicObject == null) {
            return new IpPolicyDto();
        }
        return new IpPolicyDto(fid, dynamicObject.getLong("thirdipid"), null,
                dynamicObject.getString("startip"), dynamicObject.getString("endip"),
                dynamicObject.getString("policytype"), dynamicObject.getString("iptype"));
    }

    /**
     * Leaves ipType null; both factories use the seven-argument form instead.
     */
    public IpPolicyDto(Long fid, Long entryId, Integer seq, String startIp, String endIp, String policyType) {
        super(fid, entryId, seq);
        this.startIp = startIp;
        this.endIp = endIp;
        this.policyType = policyType;
    }

    public IpPolicyDto(Long fid, Long entryId, Integer seq, String startIp, String endIp, String policyType, String ipType) {
        super(fid, entryId, seq);
        this.startIp = startIp;
        this.endIp = endIp;
        this.policyType = policyType;
        this.ipType = ipType;
    }


    public String getStartIp() {
        return startIp;
    }

    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    public String getEndIp() {
        return endIp;
    }

    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getIpType() {
        return ipType;
    }

    public void setIpType(String ipType) {
        this.ipType = ipType;
    }
}
