/*
 * Passes a delete-entry-rows request for a business object on to the service layer. invoke maps
 * the records in dataPair against the configured request parameters. Any mapping error ends the
 * call with a failed result converted from those errors. Otherwise it sends the mapped records,
 * plugins, form id and the candidate-key map to the service named after DeleteEntryRowsApiService.
 * The key map built by ApiSave.getJudgeKey lets each entry's rows be identified by its unique-key
 * fields.
 */
package kd.bos.openapi.action.api.operation;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingResult;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.OpenApiSaveResultUtil;
import kd.bos.openapi.api.DeleteEntryRowsApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiDeleteEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiDeleteEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * @Description 删除分录行api操作
 */
public class ApiDeleteEntryRows extends AbstractEntryApiOperation<Void, Object> {

    public ApiDeleteEntryRows(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }


    @Override
    public ApiServiceData<Object> invoke(Void aVoid) {
        // Uses the same mapping flag, true, as the append-rows operation.
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mappingResult = DataMappingUtil.mapping(dataPair.getValue(), api.getRequestList(), true);
        if (!mappingResult.isSuccess()) {
            ApiSaveResult apiSaveResult = OpenApiSaveResultUtil.convent(mappingResult.getError(), api.getFormId());
            // The count of 0 and the null second response argument mirror the append-rows failure
            // path.
            return ApiServiceData.ofFalse(new OpenApiResponse(apiSaveResult, null), 0);
        }
        List<Map<String, Object>> dataList = mappingResult.getData();
        ApiDeleteEntryRowsParam<ApiDeleteEntryRowsPlugin> param = new ApiDeleteEntryRowsParam<>(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(api.getFormId());
        param.setDataList(dataList);
        param.setKeyMap(ApiSave.getJudgeKey(api.getRequestList()));
        // The declared result type is Object, so whatever the delete-rows service returns is
        // passed through unchanged.
        return DispatchApiServiceHelper.invokeApiService(DeleteEntryRowsApiService.class.getSimpleName(), param);
    }
}
