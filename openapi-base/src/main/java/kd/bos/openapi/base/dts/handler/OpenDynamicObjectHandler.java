/*
 * Handles one entity during metadata import. As ImportService calls it, jsonToObject, beforeSave
 * and save run per record, then afterSave once for the batch.
 */
package kd.bos.openapi.base.dts.handler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开放平台元数据导入导出时一个实体的处理：记录与json互转，合并后保存
 */
public interface OpenDynamicObjectHandler {

    DynamicObject jsonToObject(String json);

    DynamicObject beforeSave(DynamicObject source, boolean isNew, Map<String, Object> externInfo, boolean isRef);

    void save(DynamicObject object, boolean isNew, Map<String, Object> externInfo);

    void afterSave(List<DynamicObject> batch);
}
