package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiUnSubmitParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 撤销服务，按名称 UnSubmitApiService 调用
 */
public interface UnSubmitApiService extends BaseFilterApiService<ApiUnSubmitParam, BaseFilterResult> {
}
