/*
 * A single invoke deletes the entry rows described in the parameter, whose plugin type is
 * ApiDeleteEntryRowsPlugin, and returns a save result.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiDeleteEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiDeleteEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 删除分录行服务，按名称 DeleteEntryRowsApiService 调用
 */
public interface DeleteEntryRowsApiService {

    ApiServiceData<ApiSaveResult> invoke(ApiDeleteEntryRowsParam<ApiDeleteEntryRowsPlugin> param);
}
