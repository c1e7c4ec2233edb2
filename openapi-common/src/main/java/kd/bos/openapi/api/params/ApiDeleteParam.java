/*
 * Adds nothing to BaseFilterParam and fixes the plugin type to ApiPlugin; DeleteApiService takes
 * it as its P.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 删除接口参数
 */
public class ApiDeleteParam extends BaseFilterParam<ApiPlugin> {

    private static final long serialVersionUID = 3147025851739402L;

    public ApiDeleteParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
