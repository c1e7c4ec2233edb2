/*
 * Implementations are found by their getServiceType value; execute gets the request body as a map
 * and returns its result in ApiServiceData.
 */
package kd.bos.openapi.api;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 接口执行器：按服务类型（标准操作、自定义、脚本）执行接口。
 * 实现类所在模块通过 META-INF/services 注册，由 OpenApiServiceManager 按 getServiceType 查找。
 */
public interface OpenApiAction {

    ApiServiceType getServiceType();

    ApiServiceData<Object> execute(OpenApiRequest<Map<String, Object>> request);
}
