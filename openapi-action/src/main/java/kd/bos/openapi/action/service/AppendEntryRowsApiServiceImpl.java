/*
 * Appends entry rows to existing bills. Each record locates its bill by the header keys under "$"
 * in the key map and fails when none is found. Only the record's entry fields are merged, in
 * append mode, so header fields in the record are not written. The bills are saved with the form's
 * save operation key.
 */
package kd.bos.openapi.action.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.AppendEntryRowsApiService;
import kd.bos.openapi.api.params.ApiAppendEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiAppendEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 追加分录行服务：按单据头候选键找到单据，把数据中的分录行加到其分录后保存；候选键与已有行相同的行报错
 */
public class AppendEntryRowsApiServiceImpl extends AbstractDataApiService<ApiAppendEntryRowsPlugin> implements AppendEntryRowsApiService {

    @Override
    public ApiServiceData<ApiSaveResult> invoke(ApiAppendEntryRowsParam<ApiAppendEntryRowsPlugin> param) {
        return execute(param, ApiAppendEntryRowsPlugin.class, ApiAppendEntryRowsPlugin::preHandleRequestData,
                ApiServiceUtil.getOpKey(param.getFormId(), "save", null), OperateOption.create());
    }

    @Override
    protected DynamicObject build(MainEntityType type, Map<String, Object> data, Map<String, List<String>> keyMap) {
        DynamicObject bill = loadBill(type, data, keyMap == null ? null : keyMap.get("$"));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (type.getProperty(entry.getKey()) instanceof EntryProp) {
                // Each entry is merged on its own in append mode. A data row matching an existing
                // row by the entry's keys raises a duplicate error, and the entry is not cleared
                // first.
                setValues(bill, Map.of(entry.getKey(), entry.getValue()), keyMap, "", true);
            }
        }
        return bill;
    }
}
