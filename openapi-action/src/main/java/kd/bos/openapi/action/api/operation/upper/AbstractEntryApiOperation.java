/*
 * Shared base for document-oriented API operations. It loads the form's operation settings into
 * operations when the object is built. Its validator checks required fields and types on request
 * parameters for every operation except save and entry-row add or delete. Parameters are described
 * by api's request list, and values are read from the first map in dataPair's value list.
 */
package kd.bos.openapi.action.api.operation.upper;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Operations;
import kd.bos.form.FormMetadataCache;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 通用抽象的方法，适用面向单据的请求body
 *
 */
public abstract class AbstractEntryApiOperation<BIN, IN> extends AbstractApiOperation<BIN, IN> {

    private static final String BOS_OPEN_ACTION = "bos-open-action";
    /**
     * 单据的操作配置
     */
    protected Operations operations;
    protected String filterStr;

    {
        // This initializer runs right after the superclass constructor returns, so initOperations
        // can read api's form id only if api is already set by then.
        operations = initOperations();
    }

    public AbstractEntryApiOperation(OpenApiRequest<Map<String, Object>> request) {
        super(request);

    }


    @Override
    public void validator() {
        super.validator();

        String op = api.getOperation();
        // Save and entry-row add or delete skip conditionCheck. The operation name is compared
        // ignoring case.
        if (ApiOperationType.SAVE.getOp().equalsIgnoreCase(op) ||
                ApiOperationType.APPENDENTRYROWS.getOp().equalsIgnoreCase(op) ||
                ApiOperationType.DELETEENTRYROWS.getOp().equalsIgnoreCase(op)) {

        }else {
            //一些特殊条件校验
            conditionCheck();
        }

    }

    private void conditionCheck() {
        List<ApiRequestModel> requestList=api.getRequestList();
        if(CollectionUtil.isEmpty(requestList)){
            return;
        }
        for(ApiRequestModel model:requestList){
            // dataPair does not depend on model, so when its key is true the method returns before
            // any parameter is checked.
            if(dataPair.getKey()){
                return;
            }
            List<Map<String,Object>> mapList=dataPair.getValue();
            // With no data rows an empty map is used, so every value reads as null and any
            // required parameter fails below.
            Map<String,Object> map = CollectionUtil.isEmpty(mapList)?Collections.emptyMap():mapList.get(0);
            Object value=map.get(model.getParamName());
            if(value instanceof JSONArray){
                // An array counts as empty when every element is an empty string, and so does an
                // array with no elements. For example, ["", ""] or [] throws, while ["", "a"] or
                // [1] passes.
                if(model.isMustInput()){
                    boolean isAllNull=true;
                    for(Object v : (JSONArray)value){
                        if(!(v instanceof String) || StringUtil.isNotEmpty((String)v)){
                            isAllNull=false;
                            break;
                        }
                    }
                    if(isAllNull){
                        throw new OpenApiException(ApiErrorCode.Data_Invalid,
                                ResManager.loadKDString(String.format("参数【%s】必填。", model.getParamName()),"AbstractEntryApiOperation_0",BOS_OPEN_ACTION));

                    }
                }
            }
            if(value == null && model.isMustInput()){
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString(String.format("参数【%s】必填。", model.getParamName()),"AbstractEntryApiOperation_0",BOS_OPEN_ACTION));
            }
            //参数为*号的特殊标注

            if("*".equals(value)){
                // A bare * skips the empty-string and type checks. A null required value has
                // already been rejected above.
                continue;
            }

            if(value instanceof String && model.isMustInput() && StringUtil.isEmpty((String)value)){
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString(String.format("参数【%s】必填。", model.getParamName()),"AbstractEntryApiOperation_0",BOS_OPEN_ACTION));
            }
            // The declared parameter type picks the validator. Any exception it throws is
            // rewrapped as a bad-request error naming the parameter and its declared type.
            DataType dataType=DataType.getByType(model.getParamType());
            try{
                dataType.validator(value);
            }catch (Exception ex){
                throw new OpenApiException(ex,ApiErrorCode.HTTP_BAD_REQUEST,ResManager.loadKDString(String.format("参数【%1$s】的类型为 %2$s，而传入值不能转换为该类型。",model.getParamName(),model.getParamType()),"AbstractEntryApiOperation_1",BOS_OPEN_ACTION));

            }
        }
    }

    /**
     * 初始化单据操作配置
     *
     * @return
     */
    private Operations initOperations() {
        // The form's configuration gives the entity type id, whose operation settings are then
        // read from the entity metadata cache.
        String entityTypeId = FormMetadataCache.getFormConfig(api.getFormId()).getEntityTypeId();
        return EntityMetadataCache.getDataEntityOperations(entityTypeId);
    }

    /**
     * 判断单据有没有配置此操作
     *
     * @param op 操作名
     * @return 有没有操作
     */
    protected boolean hasOp(String op) {
        // Unlike initOperations, this looks the operation up by form id directly. It returns true
        // only when a non-empty map comes back.
        Map<String, Object> mapOp = EntityMetadataCache.getDataEntityOperate(api.getFormId(), op);
        return !CollectionUtil.isEmpty(mapOp);
    }

    /**
     * 返回api插件
     * @return
     */
    protected List<String> getApiPlugin() {
        return api.getApiPlugin();
    }
}
