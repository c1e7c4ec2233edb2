/*
 * Builds one response-parameter definition from a DynamicObject row, reading the resp-prefixed
 * columns. The property name is read only for service types other than CUSTOM and CUSTSERVLET, and
 * every other field is read for all types.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * api响应参数定义的对象
 *
 **/
public class ApiResponseModel extends BaseApiParamModel {

    public ApiResponseModel(DynamicObject respEntry, ApiServiceType apiServiceType) {
        super(respEntry,ResManager.loadKDString("响应分录","ApiResponseModel_0","bos-open-base"));
        this.paramName = respEntry.getString("respparamname");
        this.paramType = respEntry.getString("respparamtype");
        // Responses have no unique-key flag or default value, so this branch reads the property
        // name only.
        if (ApiServiceType.CUSTOM != apiServiceType && ApiServiceType.CUSTSERVLET != apiServiceType) {
            this.propName = respEntry.getString("respobjpropname");
        }
        this.level = respEntry.getInt("resp_level");
        this.customProp = respEntry.getBoolean("is_resp_custom");
        this.dataModel = respEntry.getString("resp_data_model");
        this.mulValue=respEntry.getBoolean("is_resp_mul_value");
    }
}
