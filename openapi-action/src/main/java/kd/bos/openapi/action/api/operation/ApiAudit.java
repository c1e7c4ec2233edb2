/*
 * Sends an audit request for a business object to the service registered under the simple name of
 * AuditApiService. validator first runs the parent checks, then rejects the request with an HTTP
 * bad-request error naming the form id when no audit operation is configured. invoke forwards the
 * request, plugins and form id with no mapping of the request data.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.AuditApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiAuditParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ApiAudit extends AbstractEntryApiOperation<Void, BaseFilterItemData> {
    public ApiAudit(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        // Parent checks run before the audit-operation check, so those errors are reported first.
        super.validator();
        if (operations.getAudit() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,ResManager.loadKDString("%s 业务对象未配置审核操作。","ApiAudit_0","",api.getFormId()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void aVoid) {
        ApiAuditParam param = new ApiAuditParam(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(api.getFormId());
        // The service is chosen by the interface's simple class name rather than by a direct
        // reference.
        return DispatchApiServiceHelper.invokeApiService(AuditApiService.class.getSimpleName(), param);
    }
}
