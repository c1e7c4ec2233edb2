/*
 * Carries a response payload plus the details used to sign or encrypt it, building on setters
 * inherited from CommonSecurityDto. One factory fills the plain side (auth type, data, third-party
 * id, account, sense, url). The other fills the encrypted side (encrypted data, digital envelope,
 * signature).
 */
package kd.bos.openapi.security.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 接口返回加解密
 *
 */
@SdkPublic
@ApiModel
public class ResponseSecurityDto<T> extends CommonSecurityDto implements Serializable {

    private static final long serialVersionUID = 1188714492973424143L;

    @ApiParam("data")
    private T data;

    private String sense;

    /**
     * isSign and isEncrypt default to false, and neither factory sets them, so they stay false
     * unless set directly.
     */
    private boolean isSign;

    private boolean isEncrypt;

    @SdkInternal
    public String getSense() {
        return sense;
    }

    @SdkInternal
    public void setSense(String sense) {
        this.sense = sense;
    }

    @SdkInternal
    public boolean isSign() {
        return isSign;
    }

    @SdkInternal
    public void setSign(boolean sign) {
        isSign = sign;
    }

    @SdkInternal
    public boolean isEncrypt() {
        return isEncrypt;
    }

    @SdkInternal
    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    /**
     * thirdId is parsed only when it is non-empty and not the text "null" in any case, so "" or
     * "NULL" leave the inherited id unset. A non-numeric value such as "12a" throws
     * NumberFormatException from Long.parseLong.
     */
    public static ResponseSecurityDto valueOf(String auth, Object data, String thirdId, String sense, String accountId, String url) {
        ResponseSecurityDto responseCryptDto = new ResponseSecurityDto<>();
        responseCryptDto.setAuthType(auth);
        responseCryptDto.setData(data);
        if (thirdId != null && thirdId.length() > 0 && !"null".equalsIgnoreCase(thirdId)) {
            responseCryptDto.setThirdId(Long.parseLong(thirdId));
        }
        responseCryptDto.setAccountId(accountId);
        responseCryptDto.setSense(sense);
        responseCryptDto.setUrl(url);
        return responseCryptDto;
    }

    /**
     * Sets only the three encrypted-transport fields; data, sense and both flags keep their
     * defaults.
     */
    public static ResponseSecurityDto valueOf(String encryptData,String dgtlEnvlp, String signature) {
        ResponseSecurityDto responseCryptDto = new ResponseSecurityDto<>();
        responseCryptDto.setSignature(signature);
        responseCryptDto.setEncryptData(encryptData);
        responseCryptDto.setDgtlEnvlp(dgtlEnvlp);
        return responseCryptDto;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
