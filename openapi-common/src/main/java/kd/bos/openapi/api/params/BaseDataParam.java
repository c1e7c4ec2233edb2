/*
 * Adds to BaseParam the rows to process and the candidate-key map. Both are null until set and are
 * stored as passed, so later changes to the given list or map show through.
 */
package kd.bos.openapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 按数据执行操作的参数：数据（键为业务对象属性）与候选键（"$"为单据头，其余为分录属性）
 */
public class BaseDataParam<P extends ApiPlugin> extends BaseParam<P> {

    private static final long serialVersionUID = -7105820935214420619L;

    private List<Map<String, Object>> dataList;
    /**
     * Each value is a list of field names, so one header or entry can have several candidate key
     * fields.
     */
    private Map<String, List<String>> keyMap;

    public BaseDataParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public Map<String, List<String>> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, List<String>> keyMap) {
        this.keyMap = keyMap;
    }
}
