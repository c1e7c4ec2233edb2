/*
 * Shared parent of the audit, delete, submit, unaudit and unsubmit parameters. It adds only
 * operationNumber to BaseParam, which stays null until setOperationNumber is called.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 按条件执行操作的参数；操作编码为空时执行该类型的操作
 */
public class BaseFilterParam<P extends ApiPlugin> extends BaseParam<P> {

    private static final long serialVersionUID = 6270318592671837101L;

    private String operationNumber;

    public BaseFilterParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
