/*
 * A single invoke takes rows in ApiSaveParam, with the plugin type fixed to ApiSavePlugin.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 保存服务，按名称 SaveApiService 调用
 */
public interface SaveApiService {

    ApiServiceData<ApiSaveResult> invoke(ApiSaveParam<ApiSavePlugin> param);
}
