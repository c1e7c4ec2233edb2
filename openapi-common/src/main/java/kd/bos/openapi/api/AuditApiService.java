package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiAuditParam;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 审核服务，按名称 AuditApiService 调用
 */
public interface AuditApiService extends BaseFilterApiService<ApiAuditParam, BaseFilterResult> {
}
