/*
 * Holds one row of an API parameter entry. The constructor copies only the row's id and pid from
 * the DynamicObject. The other protected fields keep their Java defaults (null, 0, false) unless a
 * subclass assigns them.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接口参数分录的一行：id、pid（0 为顶层）与参数定义
 */
public abstract class BaseApiParamModel implements Serializable {

    private static final long serialVersionUID = -3960937451932390842L;

    /**
     * Both ids are final and fixed at construction; entry must be non-null because the constructor
     * reads it directly.
     */
    private final Long id;
    private final Long pid;
    /**
     * These fields are protected so subclasses can fill them; the getters below return them as
     * they stand, with no derivation.
     */
    protected String paramName;
    protected String paramType;
    protected String propName;
    protected int level;
    protected boolean customProp;
    protected String dataModel;
    protected boolean mulValue;

    protected BaseApiParamModel(DynamicObject entry, String entryCaption) {
        this.id = entry.getLong("id");
        this.pid = entry.getLong("pid");
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public String getParamName() {
        return paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public String getPropName() {
        return propName;
    }

    public int getLevel() {
        return level;
    }

    public boolean isCustomProp() {
        return customProp;
    }

    public String getDataModel() {
        return dataModel;
    }

    public boolean isMulValue() {
        return mulValue;
    }
}
