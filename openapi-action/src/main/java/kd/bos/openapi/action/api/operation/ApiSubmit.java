/*
 * Submit endpoint. validator refuses a form whose operation settings have no submit entry. invoke
 * passes an ApiSubmitParam, holding the request, the API plugins and the form id, to the service
 * dispatched under SubmitApiService's simple name.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.SubmitApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 通用API提交服务
 *
 */
public class ApiSubmit extends AbstractEntryApiOperation<Void, BaseFilterItemData> {

    public ApiSubmit(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();

        // operations is filled by the superclass initializer from the form's entity type. A null
        // submit entry means the form defines no submit operation, and the request is answered as
        // a bad request.
        if (operations.getSubmit() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("%s 业务对象未配置提交操作。",
                    "ApiSubmit_0", "", api.getFormId()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void bean) {
        // No operation number is set here, only the plugins and the form id, unlike
        // ApiStatusConvert.getParam.
        ApiSubmitParam param = new ApiSubmitParam(request);
        param.setPlugins(getApiPlugin());
        param.setFormId(api.getFormId());

        return DispatchApiServiceHelper.invokeApiService(SubmitApiService.class.getSimpleName(), param);
    }
}
