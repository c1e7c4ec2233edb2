/*
 * getOperation lowercases the constant name, so CUSTSERVLET gives "custservlet". Renaming a
 * constant therefore changes that code as well.
 */
package kd.bos.openapi.common.constant;

/**
 * 接口服务类型；数据库中保存其序号，顺序不可改变
 */
public enum ApiServiceType {
    OPERATION("openapi_apilist"),
    AI("open_apiservice"),
    CUSTOM("openapi_customapi"),
    SCRIPT("openapi_scriptapi"),
    CUSTSERVLET("openapi_customservlet");

    private final String entityName;

    ApiServiceType(String entityName) {
        this.entityName = entityName;
    }

    /** 维护该类接口的表单（实体）编码 */
    public String getEntityName() {
        return entityName;
    }

    /** 类型的编码：小写的名称 */
    public String getOperation() {
        return name().toLowerCase();
    }
}
