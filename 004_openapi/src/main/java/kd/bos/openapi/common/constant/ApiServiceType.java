package kd.bos.openapi.common.constant;

/**
 * 接口服务类型；数据库中保存其序号，顺序不可改变
 */
public enum ApiServiceType {
    OPERATION,
    AI,
    CUSTOM,
    SCRIPT,
    CUSTSERVLET
}
