/*
 * Adds nothing to BaseFilterParam and fixes the plugin type to ApiPlugin; UnAuditApiService takes
 * it as its P.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 反审核接口参数
 */
public class ApiUnAuditParam extends BaseFilterParam<ApiPlugin> {

    private static final long serialVersionUID = 3147025821739402L;

    public ApiUnAuditParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
