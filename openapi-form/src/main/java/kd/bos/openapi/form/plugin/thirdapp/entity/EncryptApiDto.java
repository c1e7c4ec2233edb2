/*
 * Pairs one row with the API service it points to, which is read from "apiservice1.id". ofThirdApp
 * takes the owning id from the row's parent. ofEdit instead takes the owning id as an argument and
 * reads the row id from "thirdencryptapiid".
 */
package kd.bos.openapi.form.plugin.thirdapp.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class EncryptApiDto extends CommonEntryDto implements Serializable {

    private Long apiId;

    public static EncryptApiDto ofThirdApp(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return new EncryptApiDto();
        }
        return new EncryptApiDto(((DynamicObject) dynamicObject.getParent()).getLong("id"),
                dynamicObject.getLong("id"), dynamicObject.getInt("seq"),
                dynamicObject.getLong("apiservice1.id"));
    }


    /**
     * A null row gives an empty instance and the fid argument is dropped, so the result's fid is
     * null as well.
     */
    public static EncryptApiDto ofEdit(DynamicObject dynamicObject,Long fid) {
        if (dynamicObject == null) {
            return new EncryptApiDto();
        }
        return new EncryptApiDto(fid,
                dynamicObject.getLong("thirdencryptapiid"), dynamicObject.getInt("seq"),
                dynamicObject.getLong("apiservice1.id"));
    }

    public EncryptApiDto(Long fid, Long entryId, Integer seq, Long apiId) {
        super(fid, entryId, seq);
        this.apiId = apiId;
    }

    public EncryptApiDto() {
        super();
    }

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

}
