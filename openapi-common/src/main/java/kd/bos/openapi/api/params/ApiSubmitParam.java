/*
 * Adds nothing to BaseFilterParam and fixes the plugin type to ApiPlugin; SubmitApiService takes
 * it as its P.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 提交接口参数
 */
public class ApiSubmitParam extends BaseFilterParam<ApiPlugin> {

    private static final long serialVersionUID = 3147025831739402L;

    public ApiSubmitParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
