/*
 * Base for endpoints that change a document's status through one named operation: a subclass
 * supplies the operation type and the service class, and this class does the rest. validator adds
 * one check to the inherited ones: it rejects a form that has no such operation. invoke sends a
 * filter parameter built from the request to the service dispatched under that class's simple
 * name.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.BaseFilterApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 通用API单据状态变更服务
 *
 */
public abstract class ApiStatusConvert<P extends ApiPlugin>
        extends AbstractEntryApiOperation<Void, BaseFilterItemData> {

    public ApiStatusConvert(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();

        // hasOp looks the operation up by form id. The error's resource key is the service class's
        // simple name with _0 appended.
        if (!hasOp(getOpType())) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("%1$s 业务对象未配置 %2$s 操作。",
                    getApiServiceClass().getSimpleName() + "_0", "", api.getFormId(), getOpType()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void bean) {
        // The service is chosen only by the simple class name, so the name of the class returned
        // by getApiServiceClass is the lookup key.
        return DispatchApiServiceHelper.invokeApiService(getApiServiceClass().getSimpleName(), getParam());
    }

    /**
     * 操作类型
     *
     * @return
     */
    protected abstract String getOpType();

    /**
     * api服务class
     *
     * @return
     */
    protected abstract Class<? extends BaseFilterApiService<BaseFilterParam<P>, BaseFilterResult>> getApiServiceClass();

    /**
     * api服务参数
     *
     * @return
     */
    protected BaseFilterParam<P> getParam() {
        // Besides the plugins and form id, this parameter also carries the operation number from
        // the API configuration, which the submit, unsubmit and unaudit parameters do not set.
        BaseFilterParam<P> param = new BaseFilterParam<>(request);
        param.setPlugins(getApiPlugin());
        param.setFormId(api.getFormId());
        param.setOperationNumber(api.getOperation());
        return param;
    }
}
