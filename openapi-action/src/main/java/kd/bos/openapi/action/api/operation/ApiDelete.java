/*
 * Sends a delete request for a business object to the service registered under the simple name of
 * DeleteApiService. validator runs the parent checks and then requires a configured delete
 * operation, failing with an HTTP bad-request error that names the form id. invoke forwards the
 * request, plugins, form id and the configured operation number, with no mapping of request data.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.DeleteApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.result.ApiDeleteResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ApiDelete extends AbstractEntryApiOperation<Void, ApiDeleteResult> {

    public ApiDelete(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();
        if (operations.getDelete() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("%s 业务对象未配置删除操作。","ApiDelete_0","", api.getFormId()));
        }
    }

    @Override
    public ApiServiceData<ApiDeleteResult> invoke(Void aVoid) {
        ApiDeleteParam param = new ApiDeleteParam(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(api.getFormId());
        // Unlike audit, delete also forwards the operation number configured on the API.
        param.setOperationNumber(api.getOperation());
        return DispatchApiServiceHelper.invokeApiService(DeleteApiService.class.getSimpleName(), param);
    }
}
