/*
 * Reads and writes entries of the openapi_common_config entity, keyed by a numeric type and a
 * parameter name. Reads return only enabled rows of the data center in the current request
 * context. The accountId overload first switches the thread's request context to that account.
 * Writes update the row with that type and name, enabled or not, or create one.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 参数配置（openapi_common_config）：按类型与参数名保存的值，如类型6 unittest_token、类型7 api_global_authplugin
 */
public class CommonConfigUtil {

    private static final String ENTITY = "openapi_common_config";

    /**
     * 当前数据中心中启用的值；没有时为 null
     */
    public static String getValue(int type, String key) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "common_value", new QFilter[]{new QFilter("type", "=", type),
                new QFilter("common_key", "=", key), new QFilter("enable", "=", "1")});
        return row == null ? null : row.getString("common_value");
    }

    /**
     * 数据中心 accountId 中启用的值
     */
    public static String getValue(int type, String key, String accountId) {
        Account account = AccountUtils.getAccountById(accountId);
        // The context is opened for the account's tenant and closed when the read returns. A null
        // account fails here with a NullPointerException, which is rethrown unchanged like any
        // runtime exception.
        try (AutoCloseable ignored = new RequestContextInfo(account.getTenantId(), accountId).setupThreadRequestContext()) {
            return getValue(type, key);
        } catch (Exception e) {
            // Checked exceptions, such as those from closing the context, are wrapped as
            // OpenApiException with ERROR.
            throw e instanceof RuntimeException ? (RuntimeException) e : new OpenApiException(e, ApiErrorCode.ERROR, e.getMessage());
        }
    }

    /**
     * 改写当前数据中心中该参数的值，没有时新增
     */
    public static void setValue(int type, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "type,common_key,common_value",
                new QFilter[]{new QFilter("type", "=", type), new QFilter("common_key", "=", key)});
        if (row == null) {
            // A new row gets only type, key and value; its other fields stay as newDynamicObject
            // created them.
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("type", type);
            row.set("common_key", key);
        }
        row.set("common_value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
