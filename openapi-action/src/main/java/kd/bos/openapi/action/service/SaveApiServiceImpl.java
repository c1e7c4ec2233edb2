/*
 * Saves records as bills. Each record updates the bill found by the header keys under "$", or a
 * new bill when none is found, and all its fields are written. Entries are replaced, or merged by
 * their keys when keys are configured. The request's save parameters become operation option
 * variables.
 */
package kd.bos.openapi.action.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存服务：按单据头候选键找到的单据改写后保存，找不到时新建；执行接口的保存类操作，保存参数作为操作选项
 */
public class SaveApiServiceImpl extends AbstractDataApiService<ApiSavePlugin> implements SaveApiService {

    @Override
    public ApiServiceData<ApiSaveResult> invoke(ApiSaveParam<ApiSavePlugin> param) {
        OperateOption option = OperateOption.create();
        if (param.getSaveParam() != null) {
            // Each save parameter is passed in its string form; for example, a boolean true
            // becomes "true".
            param.getSaveParam().forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
        }
        String saveOp = ApiServiceUtil.getOpKey(param.getFormId(), "save", param.getRequest().getApiData().getApiOperationType());
        return execute(param, ApiSavePlugin.class, ApiSavePlugin::preHandleRequestData, saveOp, option);
    }

    @Override
    protected DynamicObject build(MainEntityType type, Map<String, Object> data, Map<String, List<String>> keyMap) {
        // No header keys, or a missing key value, gives null, so such a record creates a new bill.
        // More than one match throws.
        DynamicObject bill = findBill(type, data, keyMap == null ? null : keyMap.get("$"));
        if (bill == null) {
            bill = BusinessDataServiceHelper.newDynamicObject(type.getName());
        }
        setValues(bill, data, keyMap, "", false);
        return bill;
    }
}
