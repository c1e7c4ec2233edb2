/*
 * Adds nothing to BaseFilterParam and fixes the plugin type to ApiPlugin; AuditApiService takes it
 * as its P.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 审核接口参数
 */
public class ApiAuditParam extends BaseFilterParam<ApiPlugin> {

    private static final long serialVersionUID = 3147025811739402L;

    public ApiAuditParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
