package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 提交服务，按名称 SubmitApiService 调用
 */
public interface SubmitApiService extends BaseFilterApiService<ApiSubmitParam, BaseFilterResult> {
}
