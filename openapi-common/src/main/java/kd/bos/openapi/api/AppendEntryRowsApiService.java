/*
 * A single invoke appends the rows in the parameter, whose plugin type is fixed to
 * ApiAppendEntryRowsPlugin, and returns a save result.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiAppendEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiAppendEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 追加分录行服务，按名称 AppendEntryRowsApiService 调用
 */
public interface AppendEntryRowsApiService {

    ApiServiceData<ApiSaveResult> invoke(ApiAppendEntryRowsParam<ApiAppendEntryRowsPlugin> param);
}
