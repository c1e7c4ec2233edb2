/*
 * Passes an append-entry-rows request for a business object on to the service layer. invoke maps
 * the request records held in dataPair against the configured request parameters. If any mapping
 * error occurs, it returns a failed result built from those errors and does not call the service.
 * Otherwise it packs the mapped records, the API plugins, the form id and the candidate-key map
 * into a parameter object. It then dispatches that object to the service registered under the
 * simple name of AppendEntryRowsApiService.
 */
package kd.bos.openapi.action.api.operation;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingResult;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.OpenApiSaveResultUtil;
import kd.bos.openapi.api.AppendEntryRowsApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiAppendEntryRowsParam;
import kd.bos.openapi.api.plugin.ApiAppendEntryRowsPlugin;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * @Description 向分录追加行api操作
 */
public class ApiAppendEntryRows extends AbstractEntryApiOperation<Void,ApiSaveResult> {

    public ApiAppendEntryRows(OpenApiRequest<Map<String,Object>> request) {
        super(request);
    }

    @Override
    public ApiServiceData<ApiSaveResult> invoke(Void aVoid) {
        // The flag passed here is true, as in the delete-rows operation, while ApiSave passes
        // false to the same mapping call.
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mappingResult = DataMappingUtil.mapping(dataPair.getValue(), api.getRequestList(), true);
        if (!mappingResult.isSuccess()) {
            ApiSaveResult apiSaveResult = OpenApiSaveResultUtil.convent(mappingResult.getError(), api.getFormId());
            // A mapping failure gives a false result with a count of 0 that carries the converted
            // errors, so the service is never reached.
            return ApiServiceData.ofFalse(new OpenApiResponse(apiSaveResult, null), 0);
        }
        List<Map<String,Object>> dataList = mappingResult.getData();
        ApiAppendEntryRowsParam<ApiAppendEntryRowsPlugin> param = new ApiAppendEntryRowsParam<>(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(api.getFormId());
        param.setDataList(dataList);
        // The key map is shared with save and delete-rows: ApiSave.getJudgeKey groups the
        // unique-key parameters by owning entry, with "$" for the header.
        param.setKeyMap(ApiSave.getJudgeKey(api.getRequestList()));
        return DispatchApiServiceHelper.invokeApiService(AppendEntryRowsApiService.class.getSimpleName(),param);
    }
}
