package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.result.ApiDeleteResult;

/**
 * 删除服务，按名称 DeleteApiService 调用
 */
public interface DeleteApiService extends BaseFilterApiService<ApiDeleteParam, ApiDeleteResult> {
}
