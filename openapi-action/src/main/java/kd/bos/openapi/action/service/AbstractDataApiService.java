/*
 * Shared save flow for data APIs. execute passes the records through each plugin's pre-handling
 * and asks the subclass's build for one bill per record. It gives new bills a generated id and
 * saves all built bills in one operation. build implementations locate the bill with findBill or
 * loadBill, using the header keys held under "$" in the key map. They then write fields through
 * setValues, which recurses into entries via mergeRows, findRow and setValue. A record whose build
 * throws KDException is reported with its error and not saved; the others take id, number, status
 * and errors from the operation result.
 */
package kd.bos.openapi.action.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.openapi.action.util.ApiServiceUtil;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.BaseDataParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 按请求数据（属性为键）改写单据后执行保存操作的服务：插件先处理数据，再逐条按单据头候选键找单据、
 * 改写，最后一次保存；汇总每条数据的结果
 */
public abstract class AbstractDataApiService<P extends ApiPlugin> {

    protected static final String BOS_OPEN_ACTION = "bos-open-action";

    /**
     * 一条数据对应的单据（新建或已有的），已按数据改写
     */
    protected abstract DynamicObject build(MainEntityType type, Map<String, Object> data, Map<String, List<String>> keyMap);

    /**
     * Returns one result item per record, in record order. The call succeeds only when every
     * record saved; otherwise the exception carries the first error message. Each plugin's
     * preHandle receives the list returned by the previous plugin, so the plugins are chained.
     */
    protected ApiServiceData<ApiSaveResult> execute(BaseDataParam<P> param, Class<P> pluginType,
            BiFunction<P, List<Map<String, Object>>, List<Map<String, Object>>> preHandle, String saveOp, OperateOption option) {
        long start = System.currentTimeMillis();
        String formId = param.getFormId();
        List<Map<String, Object>> dataList = param.getDataList();
        for (P plugin : ApiServiceUtil.newPlugins(param.getPlugins(), pluginType)) {
            dataList = preHandle.apply(plugin, dataList);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String numberProp = ApiServiceUtil.getNumberProp(type);
        // Insertion order keeps the bills in record order, both for the save call and for the
        // result pass below.
        Map<DynamicObject, ApiSaveItemData> bills = new LinkedHashMap<>();
        ApiSaveResult result = new ApiSaveResult();
        for (int i = 0; i < dataList.size(); i++) {
            ApiSaveItemData item = new ApiSaveItemData();
            // billIndex is the record's position in the list after plugin pre-handling, not
            // necessarily in the original request.
            item.setBillIndex(i);
            result.getResult().add(item);
            try {
                DynamicObject bill = build(type, dataList.get(i), param.getKeyMap());
                // A bill whose pk is 0 or null counts as new and gets a generated long id before
                // saving. The result pass below relies on this when it compares pk values.
                if (Long.valueOf(0L).equals(bill.getPkValue()) || bill.getPkValue() == null) {
                    bill.set(type.getPrimaryKey(), ID.genLongId());
                }
                bills.put(bill, item);
            } catch (KDException e) {
                item.getErrors().add(e.getMessage());
                item.setNumber(numberProp == null ? null : Objects.toString(dataList.get(i).get(numberProp), null));
            }
        }
        // All built bills go to a single operation call. When no record built, no operation runs.
        OperationResult opResult = bills.isEmpty() ? null
                : OperationServiceHelper.executeOperate(saveOp, formId, bills.keySet().toArray(new DynamicObject[0]), option);
        bills.forEach((bill, item) -> {
            item.setId(bill.getPkValue());
            item.setNumber(numberProp == null ? null : bill.getString(numberProp));
            // The status is true only when the operation lists this bill's pk among its successes.
            // Errors are attached by comparing pk values with equals.
            item.setBillStatus(opResult.getSuccessPkIds().contains(bill.getPkValue()));
            for (OperateErrorInfo error : opResult.getAllErrorOrValidateInfo()) {
                if (bill.getPkValue().equals(error.getPkValue())) {
                    item.getErrors().add(error.getMessage());
                }
            }
        });
        // Counts run over all items, so records that failed in build count as failures. For
        // example, 5 records with 1 build error and 3 saved give success 3 and fail 2.
        int success = (int) result.getResult().stream().filter(ApiSaveItemData::isBillStatus).count();
        result.setSuccessCount(success);
        result.setFailCount(dataList.size() - success);
        return ApiServiceData.of(success == dataList.size(), new OpenApiResponse<>(result, null), (int) (System.currentTimeMillis() - start),
                success == dataList.size() ? null : new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, result.fetchFirstErrorMessage()));
    }

    /**
     * 按单据头候选键找已有单据；没有候选键或数据中缺少候选键的值时为 null
     */
    protected DynamicObject findBill(MainEntityType type, Map<String, Object> data, List<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        for (String key : keys) {
            // A missing key value means no lookup at all, so the caller treats the record as
            // having no existing bill.
            if (data.get(key) == null) {
                return null;
            }
            filters.add(new QFilter(key, "=", data.get(key)));
        }
        // Asking for at most two pks is enough to tell a unique match from a duplicate.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(type.getName(), filters.toArray(new QFilter[0]), null, 2);
        if (pks.size() > 1) {
            throw new OpenApiException(ApiErrorCode.Data_Duplicate, ResManager.loadKDString("候选键 %s 对应多张单据。",
                    "AbstractDataApiService_0", BOS_OPEN_ACTION), keyText(data, keys));
        }
        return pks.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(pks.get(0), type.getName());
    }

    /**
     * 按单据头候选键找已有单据，没有时报错
     */
    protected DynamicObject loadBill(MainEntityType type, Map<String, Object> data, List<String> keys) {
        DynamicObject bill = findBill(type, data, keys);
        if (bill == null) {
            // A null key list is passed as an empty list, so the message can still be built,
            // showing "{}".
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("没有找到候选键 %s 对应的单据。",
                    "AbstractDataApiService_1", BOS_OPEN_ACTION), keyText(data, keys == null ? Collections.emptyList() : keys));
        }
        return bill;
    }

    /**
     * 写入数据：分录按其候选键匹配已有行后改写，其余新增（append 为 false 且分录没有候选键时先清空分录）；
     * 基础资料可按其属性给值，如 customer.number
     */
    protected void setValues(DynamicObject object, Map<String, Object> data, Map<String, List<String>> keyMap, String path, boolean append) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            DynamicProperty prop = object.getDynamicObjectType().getProperty(key);
            if (prop instanceof EntryProp) {
                // entryPath is the entry's path from the bill header, and it is the key looked up
                // in keyMap for that entry's keys. For example, entry "subentry" inside
                // "entryentity" gives "entryentity.subentry".
                String entryPath = path.isEmpty() ? key : path + "." + key;
                mergeRows(object.getDynamicObjectCollection(key), rows(entry.getValue()), keyMap, entryPath, append);
            } else if (!"id".equalsIgnoreCase(key) && !"seq".equalsIgnoreCase(key)) {
                setValue(object, key, entry.getValue());
            }
        }
    }

    /**
     * Merges data rows into an entry's rows. A row matched by findRow is rewritten in place, and
     * an unmatched one is added with addNew. Each row is written by setValues with the entry path,
     * so nested entries find their own keys.
     */
    private void mergeRows(DynamicObjectCollection rows, List<Map<String, Object>> dataRows, Map<String, List<String>> keyMap, String entryPath,
            boolean append) {
        List<String> keys = keyMap == null ? null : keyMap.get(entryPath);
        // With no keys configured for the entry and no append, the data replaces the entry:
        // existing rows are cleared, so every data row becomes a new row.
        if (keys == null && !append) {
            rows.clear();
        }
        for (Map<String, Object> dataRow : dataRows) {
            DynamicObject row = findRow(rows, dataRow, keys);
            // When appending, a data row that matches an existing row is a duplicate, and it fails
            // the whole record.
            if (row != null && append) {
                throw new OpenApiException(ApiErrorCode.Data_Duplicate, ResManager.loadKDString("分录 %1$s 中已有候选键为 %2$s 的行。",
                        "AbstractDataApiService_2", BOS_OPEN_ACTION), entryPath, keyText(dataRow, keys));
            }
            setValues(row == null ? rows.addNew() : row, dataRow, keyMap, entryPath, append);
        }
    }

    /**
     * 候选键的值都相同的分录行（seq 为行号）；没有候选键或缺少其值时为 null
     */
    protected DynamicObject findRow(DynamicObjectCollection rows, Map<String, Object> dataRow, List<String> keys) {
        // A key whose value is absent from the data row means no match, so the caller treats the
        // row as new.
        if (keys == null || keys.isEmpty() || keys.stream().anyMatch(key -> dataRow.get(key) == null)) {
            return null;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // seq is compared with the 1-based position in the collection, not with a stored
            // field. For example, {"seq":2} matches rows.get(1).
            int seq = i + 1;
            // The first row whose values match for every key is returned. Values are compared
            // through same after plain.
            if (keys.stream().allMatch(key -> same("seq".equalsIgnoreCase(key) ? seq : ApiServiceUtil.plain(row.get(key)), dataRow.get(key)))) {
                return row;
            }
        }
        return null;
    }

    /**
     * Writes one field. For a key of the form prop.field whose prop is a base-data property, it
     * queries the base-data entity for a record whose field equals the value and sets the loaded
     * record. For example, customer.number = C001 loads the first customer numbered C001.
     */
    private void setValue(DynamicObject object, String key, Object value) {
        int dot = key.indexOf('.');
        DynamicProperty prop = dot < 0 ? null : object.getDynamicObjectType().getProperty(key.substring(0, dot));
        // Keys without a dot, dotted keys whose prefix is not base data, and prop.id keys are set
        // directly. For prop.id, the value goes to the base-data property's name.
        if (!(prop instanceof BasedataProp) || "id".equalsIgnoreCase(key.substring(dot + 1))) {
            object.set(prop instanceof BasedataProp ? prop.getName() : key, value);
            return;
        }
        String baseEntity = ((BasedataProp) prop).getBaseEntityId();
        String field = key.substring(dot + 1);
        // Only the first matching pk is used. A null value clears the property, and a value with
        // no match is an error.
        List<Object> pks = value == null ? Collections.emptyList()
                : QueryServiceHelper.queryPrimaryKeys(baseEntity, new QFilter(field, "=", value).toArray(), null, 1);
        if (value != null && pks.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("%1$s 为 %2$s 的 %3$s 不存在。",
                    "AbstractDataApiService_3", BOS_OPEN_ACTION), field, value, baseEntity);
        }
        object.set(prop.getName(), pks.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(pks.get(0), baseEntity));
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> rows(Object value) {
        return value instanceof List ? (List<Map<String, Object>>) value : Collections.emptyList();
    }

    /**
     * Builds the key part of error messages. For example, keys [number, org] on {number: A1} give
     * {number=A1, org=null}.
     */
    protected static String keyText(Map<String, Object> data, List<String> keys) {
        Map<String, Object> values = new LinkedHashMap<>();
        keys.forEach(key -> values.put(key, data.get(key)));
        return values.toString();
    }

    /**
     * Compares as numbers when both sides parse as BigDecimal, so 1, 1.0 and "1.00" are equal.
     * Otherwise it compares their strings. Two nulls are equal; a single null is not.
     */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        try {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        } catch (NumberFormatException e) {
            return a.toString().equals(b.toString());
        }
    }
}
