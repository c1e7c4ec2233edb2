/*
 * Deletes entry rows from existing bills. Each record locates its bill by the header keys under
 * "$". For each entry in the record, it removes the rows that match the data rows by that entry's
 * keys, then saves the bill with the form's save operation. Header fields in the record are
 * ignored.
 */
package kd.bos.openapi.action.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.DeleteEntryRowsApiService;
import kd.bos.openapi.api.params.ApiDeleteEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiDeleteEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 删除分录行服务：按单据头候选键找到单据，删去分录中与数据行候选键相同的行后保存
 */
public class DeleteEntryRowsApiServiceImpl extends AbstractDataApiService<ApiDeleteEntryRowsPlugin> implements DeleteEntryRowsApiService {

    @Override
    public ApiServiceData<ApiSaveResult> invoke(ApiDeleteEntryRowsParam<ApiDeleteEntryRowsPlugin> param) {
        return execute(param, ApiDeleteEntryRowsPlugin.class, ApiDeleteEntryRowsPlugin::preHandleRequestData,
                ApiServiceUtil.getOpKey(param.getFormId(), "save", null), OperateOption.create());
    }

    @Override
    protected DynamicObject build(MainEntityType type, Map<String, Object> data, Map<String, List<String>> keyMap) {
        DynamicObject bill = loadBill(type, data, keyMap == null ? null : keyMap.get("$"));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!(type.getProperty(entry.getKey()) instanceof EntryProp)) {
                continue;
            }
            String entryKey = entry.getKey();
            // Entry keys are looked up by the entry's own name, and only the record's top-level
            // fields are scanned. An entry with no configured keys fails the record.
            List<String> keys = keyMap == null ? null : keyMap.get(entryKey);
            if (keys == null) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("分录 %s 没有设置候选键。",
                        "DeleteEntryRowsApiServiceImpl_0", BOS_OPEN_ACTION), entryKey);
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            List<DynamicObject> removed = new ArrayList<>();
            for (Map<String, Object> dataRow : rows(entry.getValue())) {
                // A data row missing a key value finds no row, so it also raises not-found. Rows
                // are only collected here, so matching still sees the unchanged collection.
                DynamicObject row = findRow(rows, dataRow, keys);
                if (row == null) {
                    throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("分录 %1$s 中没有候选键为 %2$s 的行。",
                            "DeleteEntryRowsApiServiceImpl_1", BOS_OPEN_ACTION), entryKey, keyText(dataRow, keys));
                }
                removed.add(row);
            }
            // Removal happens after all rows were matched, so seq values refer to positions before
            // any deletion. For example, deleting seq 1 and seq 2 removes the first two rows.
            rows.removeAll(removed);
        }
        return bill;
    }
}
