/*
 * Applies imported API definitions and checks save results. Each JSON record is routed by service
 * type to one handler per entity. Every record goes through jsonToObject, beforeSave and save, one
 * at a time. afterSave then runs once per entity, over that entity's saved records in first-seen
 * order.
 */
package kd.bos.openapi.base.dts;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.base.dts.handler.BaseApiDynamicObjectHandler;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 导入数据的保存结果校验
 */
public class ImportService {

    /**
     * 保存失败时抛出 Data_Invalid，消息为结果中的全部错误
     */
    public static void check(OperationResult result) {
        // A null result is treated like a success and passes silently.
        if (result == null || result.isSuccess()) {
            return;
        }
        // All error and validation messages are joined with "; "; with none, the result's own
        // message is used in the exception instead.
        String errors = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("导入数据保存失败：%s", "ImportService_0",
                ResSystemType.BASE.getType()), errors.isEmpty() ? result.getMessage() : errors);
    }

    /**
     * 导入接口定义：json 为记录的数组（导出文件的格式），按服务类型取各自的实体；主键已存在的更新，否则新增。返回保存的记录
     */
    public static List<DynamicObject> importApis(String json) {
        Map<String, BaseApiDynamicObjectHandler> handlers = new LinkedHashMap<>();
        Map<String, List<DynamicObject>> batches = new LinkedHashMap<>();
        Map<String, Object> externInfo = new HashMap<>();
        List<DynamicObject> saved = new ArrayList<>();
        for (Object record : JSON.parseArray(json)) {
            // apiservicetype is an ordinal into ApiServiceType and selects the target entity; a
            // value past the last constant throws.
            String entity = ApiServiceType.values()[(int) DataUtil.l(((Map<?, ?>) record).get("apiservicetype"))].getEntityName();
            // The empty anonymous subclass gives one handler per entity, created on first use and
            // reused for later records.
            BaseApiDynamicObjectHandler handler = handlers.computeIfAbsent(entity, e -> new BaseApiDynamicObjectHandler(e) {
            });
            // The single record is wrapped in a one-element array, matching the array form that
            // jsonToObject parses.
            DynamicObject source = handler.jsonToObject(JSON.toJSONString(new Object[]{record}));
            // A record counts as new only when no row of that entity has its primary key.
            boolean isNew = !QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", source.getPkValue())});
            // externInfo is one map shared by every record and handler in this import.
            DynamicObject target = handler.beforeSave(source, isNew, externInfo, false);
            handler.save(target, isNew, externInfo);
            batches.computeIfAbsent(entity, e -> new ArrayList<>()).add(target);
            saved.add(target);
        }
        // afterSave runs only after all records are saved, once per entity in first-seen order.
        batches.forEach((entity, batch) -> handlers.get(entity).afterSave(batch));
        return saved;
    }
}
