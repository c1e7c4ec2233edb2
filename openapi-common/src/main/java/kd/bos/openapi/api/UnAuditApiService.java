package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiUnAuditParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 反审核服务，按名称 UnAuditApiService 调用
 */
public interface UnAuditApiService extends BaseFilterApiService<ApiUnAuditParam, BaseFilterResult> {
}
