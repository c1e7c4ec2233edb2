/*
 * Implements the unsubmit standard operation by giving the shared filter-driven service base the
 * "unsubmit" operation type and an empty BaseFilterResult to fill.
 */
package kd.bos.openapi.action.service;

import kd.bos.openapi.api.UnSubmitApiService;
import kd.bos.openapi.api.params.ApiUnSubmitParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 撤销提交服务：对符合请求条件的单据执行撤销提交操作
 */
public class UnSubmitApiServiceImpl extends AbstractFilterApiService<ApiUnSubmitParam, BaseFilterResult> implements UnSubmitApiService {

    @Override
    protected String getOpType() {
        return "unsubmit";
    }

    @Override
    protected BaseFilterResult newResult() {
        return new BaseFilterResult();
    }
}
