/*
 * Submit API: supplies the "submit" operation type and a plain filter result to the shared flow
 * that selects bills by the request's condition.
 */
package kd.bos.openapi.action.service;

import kd.bos.openapi.api.SubmitApiService;
import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 提交服务：对符合请求条件的单据执行提交操作
 */
public class SubmitApiServiceImpl extends AbstractFilterApiService<ApiSubmitParam, BaseFilterResult> implements SubmitApiService {

    @Override
    protected String getOpType() {
        return "submit";
    }

    @Override
    protected BaseFilterResult newResult() {
        return new BaseFilterResult();
    }
}
