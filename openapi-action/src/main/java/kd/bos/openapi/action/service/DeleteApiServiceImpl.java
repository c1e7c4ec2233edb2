/*
 * Delete API: supplies the "delete" operation type and a delete result object to the shared flow
 * that selects bills by the request's condition.
 */
package kd.bos.openapi.action.service;

import kd.bos.openapi.api.DeleteApiService;
import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.result.ApiDeleteResult;

/**
 * 删除服务：对符合请求条件的单据执行删除操作
 */
public class DeleteApiServiceImpl extends AbstractFilterApiService<ApiDeleteParam, ApiDeleteResult> implements DeleteApiService {

    @Override
    protected String getOpType() {
        return "delete";
    }

    @Override
    protected ApiDeleteResult newResult() {
        return new ApiDeleteResult();
    }
}
