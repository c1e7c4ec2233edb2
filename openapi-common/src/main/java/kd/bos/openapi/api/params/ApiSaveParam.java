/*
 * Adds one optional SaveParam to BaseDataParam; it reads null until setSaveParam is called, so
 * readers must allow for a request without save options.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 保存接口参数
 */
public class ApiSaveParam<P extends ApiPlugin> extends BaseDataParam<P> {

    private static final long serialVersionUID = 4408716120793528816L;

    private SaveParam saveParam;

    public ApiSaveParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public SaveParam getSaveParam() {
        return saveParam;
    }

    public void setSaveParam(SaveParam saveParam) {
        this.saveParam = saveParam;
    }
}
