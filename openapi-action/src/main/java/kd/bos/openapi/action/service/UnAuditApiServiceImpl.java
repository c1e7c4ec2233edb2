/*
 * Unaudit API: supplies the "unaudit" operation type and a plain filter result to the shared flow
 * that selects bills by the request's condition.
 */
package kd.bos.openapi.action.service;

import kd.bos.openapi.api.UnAuditApiService;
import kd.bos.openapi.api.params.ApiUnAuditParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 反审核服务：对符合请求条件的单据执行反审核操作
 */
public class UnAuditApiServiceImpl extends AbstractFilterApiService<ApiUnAuditParam, BaseFilterResult> implements UnAuditApiService {

    @Override
    protected String getOpType() {
        return "unaudit";
    }

    @Override
    protected BaseFilterResult newResult() {
        return new BaseFilterResult();
    }
}
