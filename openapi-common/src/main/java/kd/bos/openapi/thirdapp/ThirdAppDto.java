/*
 * Extends the app settings bean with a database id, creator and modifier ids, and two permission
 * flags. ThirdAppService uses it both to return the apps it finds and to create new ones.
 */
package kd.bos.openapi.thirdapp;

import kd.bos.openapi.security.model.Open3rdappsDto;

/**
 * 第三方应用（third_app）的设置：在Open3rdappsDto之上加上主键、创建人、修改人、可调用的接口与IP。
 */
public class ThirdAppDto extends Open3rdappsDto {

    private static final long serialVersionUID = 5804317152905416732L;

    /**
     * id is boxed and stays null until createThirdApp sets it after saving; creator and modifier
     * are primitives and default to 0.
     */
    private Long id;
    private long creator;
    private long modifier;
    /**
     * Both flags default to false when unset.
     */
    private boolean allowallapi;
    private boolean allowip;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
