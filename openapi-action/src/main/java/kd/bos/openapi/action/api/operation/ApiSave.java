/*
 * Saves business object records through the open API and provides getJudgeKey, which the entry-row
 * operations also use to build their candidate-key map. validator requires a configured save
 * operation. When a non-zero maximum entry size is set, it also counts rows in the first-level
 * Entries parameters across all request records and rejects the request if the total is larger.
 * invoke maps the request records and returns a failed result with an exception when mapping
 * fails. Otherwise it dispatches the mapped records, key map, plugins and any configured save
 * parameters to the save service.
 */
package kd.bos.openapi.action.api.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingResult;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.OpenApiSaveResultUtil;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.params.SaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * @Description 保存操作
 */
public class ApiSave extends AbstractEntryApiOperation<Void, ApiSaveResult> {
    public static final int MAX_ENTITY_SIZE = 1000;
    public ApiSave(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();
        if (operations.getSave() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,ResManager.loadKDString("%s 业务对象未配置保存操作。","ApiSave_0","",api.getFormId()));
        }
        // A limit of 0 disables the check, so countEntitySize runs only when a limit is set. For
        // example, with a limit of 5, two records with 3 rows each (6 rows) are rejected.
        Integer maxEntitySize = api.getMaxEntrySize();
        if (maxEntitySize != 0 && countEntitySize() > maxEntitySize) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    ResManager.loadKDString(String.format("%1$s 分录数量超过 %2$s (最大限制条数)。",api.getFormId(),maxEntitySize),"ApiSave_1",""));
        }
    }

    @Override
    public ApiServiceData<ApiSaveResult> invoke(Void aVoid) {
        // Passes false here, whereas the entry-row operations pass true.
        DataMappingResult<List<Map<String,Object>>, List<ApiSaveError>> mappingResult = DataMappingUtil.mapping(dataPair.getValue(), api.getRequestList(), false);
        if (!mappingResult.isSuccess()) {
            ApiSaveResult errorResult = OpenApiSaveResultUtil.convent(mappingResult.getError(), api.getFormId());
            // Every request record is counted as failed, because a mapping error stops the whole
            // batch: 5 records with one bad field give failCount 5.
            errorResult.setFailCount(dataPair.getValue().size());
            // Unlike the entry-row operations, the failure also carries an OpenApiException whose
            // message is the first error.
            return ApiServiceData.of(false, new OpenApiResponse(errorResult,null),0,
                    new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,errorResult.fetchFirstErrorMessage()));
        }
        List<Map<String,Object>> dataList = mappingResult.getData();
        ApiSaveParam<ApiSavePlugin> param = new ApiSaveParam<>(request);
        param.setFormId(api.getFormId());
        param.setDataList(dataList);
        param.setKeyMap(ApiSave.getJudgeKey(api.getRequestList()));
        param.setPlugins(this.getApiPlugin());
        // Save parameters are optional JSON from the API configuration; only a non-empty string is
        // parsed into SaveParam.
        if (StringUtil.isNotEmpty(api.getSaveParam())) {
            param.setSaveParam(JSON.parseObject(api.getSaveParam(), SaveParam.class));
        }
        return DispatchApiServiceHelper.invokeApiService(SaveApiService.class.getSimpleName(), param);
    }

    /**
     * Builds a map from an owner key to its unique-key child property names. Unique-key parameters
     * are grouped by parent id. A parent id that matches no request parameter is treated as the
     * header and keyed "$". A matching parent must be an entry, otherwise a bad-request error is
     * thrown, and it is keyed by its property name. Entry children lose the parent name plus one
     * separator character, so with parent entryentity, entryentity.qty becomes qty; header keys
     * keep their full name.
     */
    public static Map<String, List<String>> getJudgeKey(List<ApiRequestModel> requestModels) {
        Map<Long, Set<String>> pidChildProp = requestModels.stream()
            .filter(ApiRequestModel::isUniqueKey)
            .collect(Collectors.groupingBy(BaseApiParamModel::getPid, Collectors.mapping(BaseApiParamModel::getPropName, Collectors.toSet())));
        // Only parameters that are themselves parents of unique keys are indexed by id here.
        Map<Long, ApiRequestModel> pidPropName = requestModels.stream().filter(it -> pidChildProp.containsKey(it.getId()))
            .collect(Collectors.toMap(BaseApiParamModel::getId, Function.identity()));
        Map<String, List<String>> judgeMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<String>> entry : pidChildProp.entrySet()) {
            ApiRequestModel model = pidPropName.get(entry.getKey());
            String keyMap;
            if (model == null) {
                // 主表服务属性
                keyMap = "$";
            } else {
                if (!DynamicPropertyUtil.isEntry(model.getDataModel())) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString(String.format("对象属性 %1$s 不能作为候选键，原因：属性 %2$s 不是准分录。",entry.getValue().toString(),model.getPropName()),"ApiSave_0","bos-open-action"));
                }
                keyMap = model.getPropName();
            }
            // computeIfAbsent merges groups that share a key, for example several unmatched parent
            // ids that all map to "$".
            List<String> list = judgeMap.computeIfAbsent(keyMap, k -> new ArrayList<>());
            for (String fullChildProp : entry.getValue()) {
                // 主表/父亲属性的长度
                String childProp = "$".equals(keyMap) ? fullChildProp : fullChildProp.substring(keyMap.length() + 1);
                list.add(childProp);
            }
        }
        return judgeMap;
    }


    /**
     * Counts rows across the level-1 Entries parameters of all records; for example, two records
     * with 3 rows each give 6. A Map value is one row, and a missing value counts 0.
     */
    private int countEntitySize() {
        int total = 0;
        // Only level-1 parameters whose type is Entries are counted; deeper entries do not add to
        // the total.
        List<String> entriesNames = api.getRequestList().stream().filter(it -> it.getLevel() == 1 && it.getParamType().equals("Entries")).map(it ->
                it.getParamName()).collect(Collectors.toList());
        List<Map<String,Object>> dataList = dataPair.getValue();
        for (Map<String,Object> entry : dataList) {
            for (String entriesName : entriesNames) {
                if (entry.get(entriesName) instanceof Map) {
                    total++;
                }else {
                    // A non-Map value is read as a fastjson JSONArray, and its size adds that many
                    // rows.
                    JSONArray entities = (JSONArray) entry.get(entriesName);
                    if (entities != null) {
                        total += entities.size();
                    }
                }
            }
        }
        return total;
    }
}
