package kd.bos.openapi.base.dts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.base.dts.handler.BaseOpenDynamicObjectHandler;
import kd.bos.openapi.common.exception.OpenApiException;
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
        if (result == null || result.isSuccess()) {
            return;
        }
        String errors = result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
        throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("导入数据保存失败：%s", "ImportService_0",
                ResSystemType.BASE.getType()), errors.isEmpty() ? result.getMessage() : errors);
    }

    /**
     * 导入记录：json 为记录的数组（导出文件的格式），主键已存在的更新，否则新增；返回保存的记录
     */
    public static List<DynamicObject> importData(BaseOpenDynamicObjectHandler handler, String json) {
        JSONArray records = JSON.parseArray(json);
        Map<String, Object> externInfo = new HashMap<>();
        List<DynamicObject> saved = new ArrayList<>(records.size());
        for (Object record : records) {
            DynamicObject source = handler.jsonToObject(JSON.toJSONString(new Object[]{record}));
            boolean isNew = !QueryServiceHelper.exists(handler.forEntity(),
                    new QFilter[]{new QFilter("id", "=", source.getPkValue())});
            DynamicObject target = handler.beforeSave(source, isNew, externInfo, false);
            handler.save(target, isNew, externInfo);
            saved.add(target);
        }
        handler.afterSave(saved);
        return saved;
    }
}
