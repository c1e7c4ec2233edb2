package kd.bos.openapi.common.constant;

/**
 * 接口服务类型；数据库中保存其序号，顺序不可改变
 */
public enum ApiServiceType {
    OPERATION("openapi_apilist", "operation"),
    AI("open_apiservice", "ai"),
    CUSTOM("openapi_customapi", "custom"),
    SCRIPT("openapi_scriptapi", "script"),
    CUSTSERVLET("openapi_customservlet", "custservlet");

    private final String entityName;
    private final String operation;

    ApiServiceType(String entityName, String operation) {
        this.entityName = entityName;
        this.operation = operation;
    }

    /** 该类型接口的维护界面（实体） */
    public String getEntityName() {
        return entityName;
    }

    /** 传给预览、测试界面的类型标识 */
    public String getOperation() {
        return operation;
    }
}
