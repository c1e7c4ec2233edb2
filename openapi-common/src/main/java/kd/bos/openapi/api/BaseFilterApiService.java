/*
 * P is the parameter type and R the result; five services here fix both.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 按请求条件查出单据并执行操作的服务
 */
public interface BaseFilterApiService<P, R> {

    ApiServiceData<R> invoke(P param);
}
