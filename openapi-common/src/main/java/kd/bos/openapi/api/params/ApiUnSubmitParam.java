/*
 * Adds nothing to BaseFilterParam and fixes the plugin type to ApiPlugin; UnSubmitApiService takes
 * it as its P.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 撤销接口参数
 */
public class ApiUnSubmitParam extends BaseFilterParam<ApiPlugin> {

    private static final long serialVersionUID = 3147025841739402L;

    public ApiUnSubmitParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
