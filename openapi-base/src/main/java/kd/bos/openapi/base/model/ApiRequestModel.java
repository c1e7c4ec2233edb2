/*
 * Builds one request-parameter definition from a DynamicObject row. Name, type, required flag,
 * level, custom flag, data model and multi-value flag are read for every service type. The
 * property name, unique-key flag and default value are read only for service types other than
 * CUSTOM and CUSTSERVLET.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;

/**
 * api 请求参数定义的对象
 *
 **/
public class ApiRequestModel extends BaseApiParamModel {
    /**
     * 是否标识字段
     *
     */
    private boolean uniqueKey;

    /**
     * 是否必录
     *
     */
    private final boolean mustInput;

    /**
     * 参数默认值
     */
    private Object paramDefaultValue;




    public ApiRequestModel(DynamicObject bodyEntry, ApiServiceType apiServiceType) {
        super(bodyEntry,ResManager.loadKDString("请求分录","ApiRequestModel_0","bos-open-base"));
        this.paramName = bodyEntry.getString("paramname");
        this.paramType = bodyEntry.getString("paramtype");
        // For CUSTOM and CUSTSERVLET, uniqueKey stays false and paramDefaultValue stays null.
        if (ApiServiceType.CUSTOM != apiServiceType && ApiServiceType.CUSTSERVLET != apiServiceType) {
            this.propName = bodyEntry.getString("objpropname");
            this.uniqueKey = bodyEntry.getBoolean("is_unique_key");
            try {
                this.paramDefaultValue = JsonUtil.parseJson(bodyEntry.getString("param_default_value"));
            } catch (Exception e) {
                // paramName is assigned above, so this HTTP 400 message names the parameter whose
                // stored default value could not be parsed as JSON.
                throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString(String.format("参数【%s】默认值解析失败。",paramName),"ApiRequestModel_1","bos-open-base"));
            }
        }
        // mustInput is final and is set for every service type, unlike the fields in the branch
        // above.
        this.mustInput = bodyEntry.getBoolean("must");
        this.level = bodyEntry.getInt("body_level");
        this.customProp=bodyEntry.getBoolean("is_body_custom");
        this.dataModel = bodyEntry.getString("body_data_model");
        this.mulValue = bodyEntry.getBoolean("is_req_mul_value");
    }



    public boolean isUniqueKey() {
        return uniqueKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public Object getParamDefaultValue() {
        return paramDefaultValue;
    }

}
