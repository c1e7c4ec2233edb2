/*
 * Audit API: supplies the "audit" operation type and a plain filter result to the shared flow that
 * selects bills by the request's condition.
 */
package kd.bos.openapi.action.service;

import kd.bos.openapi.api.AuditApiService;
import kd.bos.openapi.api.params.ApiAuditParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 审核服务：对符合请求条件的单据执行审核操作
 */
public class AuditApiServiceImpl extends AbstractFilterApiService<ApiAuditParam, BaseFilterResult> implements AuditApiService {

    @Override
    protected String getOpType() {
        return "audit";
    }

    @Override
    protected BaseFilterResult newResult() {
        return new BaseFilterResult();
    }
}
