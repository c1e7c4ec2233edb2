/*
 * List page for third-party apps that also handles the tips popup, an account info dialog and
 * cleanup after deletes. On new data it checks openapi_common_config for a type 1 record keyed
 * userId with the current user's id, and opens the openapi_3rd_tips modal when none exists. The
 * curaccount toolbar item opens accountinfo with the current account and tenant ids. Deletes run
 * in two phases that share disabledAppIds: beforeDoOperation records the selected apps whose
 * enable is 0, and afterDoOperation then removes their openapi_statdata and openapi_callback rows.
 * When the delete succeeds and a selected row's number is openapi_unittest, afterDoOperation also
 * resets the unit-test token and cache.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class ThirdAppListPlugin extends AbstractListPlugin {

    /**
     * Holds the disabled app ids between beforeDoOperation and afterDoOperation of one delete; it
     * is filled only for the delete operation key and emptied after every Delete.
     */
    private final List<Long> disabledAppIds = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
       String userId= RequestContext.get().getUserId();
        //type=1
        //common_value 为当前用户id
        //common_key 为 userId
        QFilter[] filters = QFilterUtil.builder()
                .put(new QFilter[]{new QFilter("type", "=", 1)})
                .put(new QFilter[]{new QFilter("common_value", "=", userId)})
                .put(new QFilter[]{new QFilter("common_key", "=", "userId")})
                .build();
        // Any matching record means the user has already been handled, so the tips form appears
        // only while none exists.
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        if (!exists) {
            FormShowParameter formShowParameter = new FormShowParameter();
            //弹出一个提示界面
            formShowParameter.setFormId("openapi_3rd_tips");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            if ("curaccount".equals(evt.getItemKey())) {
                Map<String, Object> params = new HashMap<>(2);
                // The account and tenant ids come from the current request context and are passed
                // as custom params to accountinfo.
                params.put("accountId", RequestContext.get().getAccountId());
                params.put("tenantId", RequestContext.get().getTenantId());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("accountinfo");
                formShowParameter.setCustomParams(params);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(formShowParameter);
            }
        } catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Delete) {
            for (Long appId : disabledAppIds) {
                // Only ids the delete reports as successful are purged, so statistics and
                // callbacks of a disabled app whose delete failed are kept.
                if (args.getOperationResult().getSuccessPkIds().contains(appId)) {
                    DeleteServiceHelper.delete("openapi_statdata", new QFilter[]{new QFilter("thirdid", "=", appId)});
                    DeleteServiceHelper.delete("openapi_callback", new QFilter[]{new QFilter("thirdid", "=", appId)});
                }
            }
            // Cleared even after a failed delete, so stale ids cannot carry over to the next
            // delete.
            disabledAppIds.clear();
        }
        // Walks the list's selected rows and stops at the first one numbered openapi_unittest; if
        // none matches, the loop returns once the rows are exhausted.
        if (args.getSource() instanceof Delete && args.getOperationResult().isSuccess()) {
            ListSelectedRowCollection collection = this.getSelectedRows();
            Iterator iterator = collection.iterator();
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                ListSelectedRow row = (ListSelectedRow) iterator.next();
                if (row.getNumber().equals("openapi_unittest")) {
                    //清空token
                    OpenApiTestUtil util = new OpenApiTestUtil();
                    // Deleting the unit-test app also resets its stored token and calls
                    // cacheBuilder with an empty string.
                    util.setUnitTestToken("");
                    CacheUtil.cacheBuilder("");
                    return;
                }
            } while (true);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations deriving from AbstractOperate expose an operate key, so other sources
        // are ignored.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            // Before a delete, every selected app whose enable is 0 is noted; its statistics and
            // callback rows keyed by thirdid are removed once the app is deleted.
            if (operateKey.equals("delete")) {
                // Emptied before collecting, so only the current selection's disabled apps are
                // considered.
                disabledAppIds.clear();
                Object[] idList = listSelectedRows.getPrimaryKeyValues();
                // A single in-query loads just id and enable for all selected primary keys instead
                // of one load per row.
                DynamicObject[] dys = BusinessDataServiceHelper.load("third_app", "id,enable", new QFilter[]{new QFilter("id", "in", idList)});
                for (DynamicObject obj : dys) {
                    if (obj.getInt("enable") == 0) {
                        disabledAppIds.add(obj.getLong("id"));
                    }
                }
            }
        }
    }
}
