/*
 * A single invoke takes the paging and field selection held in ApiQueyParam and returns an
 * ApiQueryResult.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 查询服务，按名称 QueryApiService 调用；返回的行以业务对象属性为键
 */
public interface QueryApiService {

    ApiServiceData<ApiQueryResult> invoke(ApiQueyParam param);
}
