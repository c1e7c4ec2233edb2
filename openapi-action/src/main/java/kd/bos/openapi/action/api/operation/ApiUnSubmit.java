/*
 * Unsubmit (withdraw) endpoint. validator refuses a form whose operation settings have no unsubmit
 * entry. invoke passes an ApiUnSubmitParam, holding the request, the API plugins and the form id,
 * to the service dispatched under UnSubmitApiService's simple name.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.UnSubmitApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiUnSubmitParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 通用API撤销服务
 *
 */
public class ApiUnSubmit extends AbstractEntryApiOperation<Void, BaseFilterItemData> {

    public ApiUnSubmit(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();

        // operations is set by the superclass initializer. A null unsubmit entry means the form
        // has no withdraw operation configured, which is reported as a bad request.
        if (operations.getUnSubmit() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("%s 业务对象未配置撤销操作。",
                    "ApiUnSubmit_0", "", api.getFormId()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void bean) {
        // Only the plugins and the form id are added to the request. No operation number is
        // passed, unlike ApiStatusConvert.getParam.
        ApiUnSubmitParam param = new ApiUnSubmitParam(request);
        param.setPlugins(getApiPlugin());
        param.setFormId(api.getFormId());

        return DispatchApiServiceHelper.invokeApiService(UnSubmitApiService.class.getSimpleName(), param);
    }
}
