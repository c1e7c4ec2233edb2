/*
 * Runs a standard operation API. It turns the API's operation key into an operation type. When the
 * key is not a known type and the API names a business object, it uses the type declared for that
 * operation in the business object's metadata. The type picks a constructor from a fixed table,
 * and the operation built from it is validated and then invoked with no input. When the API names
 * a response serializer plugin and a response exists, the plugin converts the response data, and
 * the result is rebuilt with the same success flag, headers, cost and exception.
 */
package kd.bos.openapi.action;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.action.api.operation.ApiAppendEntryRows;
import kd.bos.openapi.action.api.operation.ApiAudit;
import kd.bos.openapi.action.api.operation.ApiDelete;
import kd.bos.openapi.action.api.operation.ApiDeleteEntryRows;
import kd.bos.openapi.action.api.operation.ApiQuery;
import kd.bos.openapi.action.api.operation.ApiSave;
import kd.bos.openapi.action.api.operation.ApiSubmit;
import kd.bos.openapi.action.api.operation.ApiUnAudit;
import kd.bos.openapi.action.api.operation.ApiUnSubmit;
import kd.bos.openapi.action.api.operation.upper.AbstractApiOperation;
import kd.bos.openapi.api.OpenApiAction;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.kcf.utils.ApiUtil;

/**
 * 标准操作接口的执行器：按接口的操作（自定义操作按其在业务对象上的操作类型）选出操作类，
 * 校验后调用；接口配置了响应序列化插件时由它转换结果数据
 */
public class OperationApiAction implements OpenApiAction {

    /**
     * Maps each supported operation type to the constructor of its operation class. Any type not
     * put here in the static block is rejected by execute with a bad-request error.
     */
    private static final Map<ApiOperationType, Function<OpenApiRequest<Map<String, Object>>, AbstractApiOperation<Void, ?>>> OPERATIONS =
            new EnumMap<>(ApiOperationType.class);

    static {
        OPERATIONS.put(ApiOperationType.SAVE, ApiSave::new);
        OPERATIONS.put(ApiOperationType.QUERY, ApiQuery::new);
        OPERATIONS.put(ApiOperationType.DELETE, ApiDelete::new);
        OPERATIONS.put(ApiOperationType.AUDIT, ApiAudit::new);
        OPERATIONS.put(ApiOperationType.UNAUDIT, ApiUnAudit::new);
        OPERATIONS.put(ApiOperationType.SUBMIT, ApiSubmit::new);
        OPERATIONS.put(ApiOperationType.UNSUBMIT, ApiUnSubmit::new);
        OPERATIONS.put(ApiOperationType.APPENDENTRYROWS, ApiAppendEntryRows::new);
        OPERATIONS.put(ApiOperationType.DELETEENTRYROWS, ApiDeleteEntryRows::new);
    }

    @Override
    public ApiServiceType getServiceType() {
        return ApiServiceType.OPERATION;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ApiServiceData<Object> execute(OpenApiRequest<Map<String, Object>> request) {
        ServiceApiData apiData = request.getApiData();
        String op = apiData.getApiOperationType();
        ApiOperationType type = ApiOperationType.getTypeByOp(op);
        // A custom operation key resolves to no type by itself, so its type is read from the
        // operation's metadata on the business object. Without a business object the type stays
        // null.
        if (type == null && apiData.getBizObject() != null) {
            type = ApiOperationType.getTypeByOp((String) EntityMetadataCache.getDataEntityOperate(apiData.getBizObject(), op).get("type"));
        }
        // A null type and a type missing from the table both end in the bad-request error below,
        // which names the business object and the operation key.
        Function<OpenApiRequest<Map<String, Object>>, AbstractApiOperation<Void, ?>> creator = type == null ? null : OPERATIONS.get(type);
        if (creator == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("%1$s 业务对象的操作 %2$s 不能通过接口执行。",
                    "OperationApiAction_0", "bos-open-action"), apiData.getBizObject(), op);
        }
        AbstractApiOperation<Void, ?> operation = creator.apply(request);
        // validator runs before invoke so that a bad request throws OpenApiException before any
        // service is called.
        operation.validator();
        ApiServiceData<Object> result = (ApiServiceData<Object>) operation.invoke(null);
        String serializer = operation.getApi().getSerializerPlugin();
        // Without a serializer plugin, or with no response to convert, the result is returned
        // exactly as the operation produced it.
        if (serializer == null || result.getResponse() == null) {
            return result;
        }
        // A plugin instance is created from the configured name on every call. Only the response
        // data is converted; the headers are carried over as they are.
        Object data = ((ApiSerializerPlugin) ApiUtil.newInstance(serializer)).serializer(result.getResponse().getData());
        return ApiServiceData.of(result.isSuccess(), new OpenApiResponse<>(data, result.getResponse().getHeaders()), result.getCost(),
                result.getException());
    }
}
