/*
 * Adds no fields to BaseDataParam; its distinct type is what DeleteEntryRowsApiService.invoke
 * accepts, with P bound to ApiDeleteEntryRowsPlugin.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 删除分录行接口参数
 */
public class ApiDeleteEntryRowsParam<P extends ApiPlugin> extends BaseDataParam<P> {

    private static final long serialVersionUID = 82057336150924718L;

    public ApiDeleteEntryRowsParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
