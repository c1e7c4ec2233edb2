/*
 * Base for operation APIs that act on bills chosen by a condition. invoke builds a filter from the
 * API model and the request's condition, collects the pks of all matching bills and reads their
 * numbers. It then runs the operation key derived from getOpType() on all of them in one call and
 * builds one item per pk from the operation result. Subclasses supply only the operation type and
 * the result object.
 */
package kd.bos.openapi.action.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.action.util.ApiFilterBuilder;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 按请求条件查出单据，对其执行一种操作（审核、提交、删除……），汇总每张单据的结果
 */
public abstract class AbstractFilterApiService<P extends BaseFilterParam<?>, R extends BaseFilterResult> {

    /**
     * 操作类型
     */
    protected abstract String getOpType();

    protected abstract R newResult();

    public ApiServiceData<R> invoke(P param) {
        long start = System.currentTimeMillis();
        String formId = param.getFormId();
        QFilter filter = ApiFilterBuilder.build(ApiServiceUtil.getApiModel(param.getRequest()),
                ApiServiceUtil.getCondition(param.getRequest()));
        // A null filter is refused rather than run without conditions.
        if (filter == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("查询条件不能为空。",
                    "AbstractFilterApiService_0", "bos-open-action"));
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(formId, filter.toArray(), null, -1);
        Map<Object, String> numbers = new HashMap<>();
        String numberProp = ApiServiceUtil.getNumberProp(EntityMetadataCache.getDataEntityType(formId));
        // Numbers are read in one query, and only when the form has a number property and some pks
        // matched. Otherwise every item's number is null.
        if (numberProp != null && !pks.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(formId, "id," + numberProp, new QFilter("id", "in", pks).toArray())) {
                numbers.put(row.get("id"), row.getString(numberProp));
            }
        }
        // The operation key comes from the form, the type and the request's operation number. With
        // no matching pks, no operation runs and the result lists zero items.
        OperationResult opResult = pks.isEmpty() ? null : OperationServiceHelper.executeOperate(
                ApiServiceUtil.getOpKey(formId, getOpType(), param.getOperationNumber()), formId, pks.toArray(), OperateOption.create());
        R result = newResult();
        result.setFilter(filter.toString());
        result.setTotalCount(pks.size());
        for (Object pk : pks) {
            BaseFilterItemData item = new BaseFilterItemData();
            item.setId(pk);
            item.setNumber(numbers.get(pk));
            item.setBillStatus(opResult.getSuccessPkIds().contains(pk));
            for (OperateErrorInfo error : opResult.getAllErrorOrValidateInfo()) {
                // pks are compared as strings, so an error pk of another type with the same text
                // still matches.
                if (String.valueOf(pk).equals(String.valueOf(error.getPkValue()))) {
                    item.getErrors().add(error.getMessage());
                }
            }
            result.getResult().add(item);
        }
        // For example, 10 matched with 7 succeeding gives successCount 7 and failCount 3. The
        // response is then marked failed and carries the first error of the first item that has
        // one.
        int success = (int) result.getResult().stream().filter(BaseFilterItemData::isBillStatus).count();
        result.setSuccessCount(success);
        result.setFailCount(pks.size() - success);
        String firstError = result.getResult().stream().flatMap(it -> it.getErrors().stream()).findFirst().orElse(null);
        return ApiServiceData.of(result.getFailCount() == 0, new OpenApiResponse<>(result, null),
                (int) (System.currentTimeMillis() - start),
                result.getFailCount() == 0 ? null : new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, firstError));
    }
}
