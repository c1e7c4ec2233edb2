/*
 * Enum whose single constant's name() serves as an entity code.
 */
package kd.bos.openapi.base.dts;

/**
 * 开放平台的实体，常量名即实体编码
 */
public enum EntityDts {
    openapi_scriptapi
}
