/*
 * Adds no fields to BaseDataParam; its distinct type is what AppendEntryRowsApiService.invoke
 * accepts, with P bound to ApiAppendEntryRowsPlugin.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 追加分录行接口参数
 */
public class ApiAppendEntryRowsParam<P extends ApiPlugin> extends BaseDataParam<P> {

    private static final long serialVersionUID = 82057336140924718L;

    public ApiAppendEntryRowsParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
