/*
 * Base for standard operation APIs. The constructor parses the request once into the parameter
 * map, the API model and the list of records in data. Subclasses then check these in validator()
 * and use them in invoke().
 */
package kd.bos.openapi.action.api.operation.upper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.Pair;

/**
 * 标准操作接口：由请求构建，先 validator() 校验，再 invoke() 调用对应的服务
 */
public abstract class AbstractApiOperation<BIN, IN> {

    protected final OpenApiRequest<Map<String, Object>> request;
    /**
     * 请求参数，如 {data, pageNo, pageSize}
     */
    protected final Map<String, Object> requestData;
    /**
     * 接口定义
     */
    protected final ApiModel api;
    /**
     * data 是否为数组（批量），与 data 中的各条数据（data 为对象时只有一条，没有 data 时为空）
     */
    protected final Pair<Boolean, List<Map<String, Object>>> dataPair;

    @SuppressWarnings("unchecked")
    public AbstractApiOperation(OpenApiRequest<Map<String, Object>> request) {
        this.request = request;
        // A request with no body is treated as an empty parameter map, so the lookup of data below
        // gives null instead of failing.
        this.requestData = request.getData() == null ? new HashMap<>() : request.getData();
        this.api = ApiServiceUtil.getApiModel(request);
        Object data = requestData.get("data");
        boolean isBatch = data instanceof List;
        // Normalises data to a list: absent gives an empty list and a single object gives one
        // element. For example, {"data":{...}} gives isBatch false with one record, and
        // {"data":[{...},{...}]} gives isBatch true with two.
        List<?> records = data == null ? Collections.emptyList() : isBatch ? (List<?>) data : Collections.singletonList(data);
        if (records.stream().anyMatch(it -> !(it instanceof Map))) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("请求参数 data 应为对象或对象的数组。",
                    "AbstractApiOperation_0", "bos-open-action"));
        }
        // The records are copied into a new list, so the pair does not hold the request's own
        // list.
        this.dataPair = new Pair<>(isBatch, new ArrayList<>((List<Map<String, Object>>) records));
    }

    /**
     * 调用服务前的校验，不通过时抛出 OpenApiException；子类在此之后加各自的校验
     */
    public void validator() {
    }

    public abstract ApiServiceData<IN> invoke(BIN in);

    public ApiModel getApi() {
        return api;
    }
}
