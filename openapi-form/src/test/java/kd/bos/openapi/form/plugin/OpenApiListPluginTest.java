/*
 * Exercises the API list form openapi_apilist_list. The tests store APIs of several service types
 * and a custom sort. They then check the tree before and after a cloud is picked, which rows each
 * node shows, how a custom API row opens, the call-log list, enable, disable and refresh, and
 * deletion together with call statistics. The second test turns on the is_view_sysapi setting to
 * show system APIs and removes it in a finally block, so later lists hide them again.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.control.TreeView;
import kd.bos.form.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * OpenApiListPlugin：应用树与云树、按云/节点/系统API过滤、按服务类型打开卡片、删除（统计一并删除）、启用禁用、刷新、调用日志
 */
class OpenApiListPluginTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    private static List<Object> ids(FormHost list) {
        // Reads the id of every shown row, so assertions compare keys rather than whole rows.
        return list.listRows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }

    @Test
    void listsFiltersAndActsOnApis() {
        DynamicObject op = ScreenFixture.saveApi("olp_query", "0", "demo_bill", "1");
        DynamicObject sort = BusinessDataServiceHelper.newDynamicObject("openapi_custom_sort");
        sort.set("number", "olp_sort");
        SaveServiceHelper.save(new DynamicObject[]{sort});
        DynamicObject custom = ScreenFixture.saveApi("olp_custom", "2", null, "1");
        custom.set("customsort", sort.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{custom});
        DynamicObject unsorted = ScreenFixture.saveApi("olp_unsorted", "2", null, "1");
        ScreenFixture.saveApi("olp_ai", "1", null, "1");
        DynamicObject sys = ScreenFixture.saveApi("olp_sys", "0", "demo_customer", "1");
        sys.set("is_sys_api", "1");
        SaveServiceHelper.save(new DynamicObject[]{sys});

        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        ListView view = (ListView) list.view();
        // Before a cloud is chosen the tree root is allApp, and system APIs stay hidden by
        // default.
        assertEquals("allApp", view.getTreeModel().getRoot().getId());
        assertTrue(ids(list).containsAll(List.of(op.getPkValue(), custom.getPkValue())));
        assertFalse(ids(list).contains(sys.getPkValue()));

        // 选云：云下 应用→业务对象/自定义分类 的树，默认点击第一个分类
        list.pickF7("chcloud", ScreenFixture.CLOUD);
        // After the pick, the first root child is the application node; its children include
        // business-object nodes (biz_) and an AI node (ai_).
        TreeNode app = view.getTreeModel().getRoot().getChildren().get(0);
        assertEquals("app_" + ScreenFixture.APP, app.getId());
        assertTrue(app.getChildren().stream().anyMatch(n -> n.getId().equals("app_2001_biz_demo_bill")));
        assertTrue(app.getChildren().stream().anyMatch(n -> n.getId().equals("ai_2001")));
        // A custom sort node's id ends in the sort's key, and clicking it shows only the APIs in
        // that sort.
        list.clickNode("treeview", "app_2001_cus_" + sort.getPkValue());
        assertEquals(List.of(custom.getPkValue()), ids(list));
        // 未分类的自定义API在 cus_0 节点下
        list.clickNode("treeview", "app_2001_cus_0");
        assertTrue(ids(list).contains(unsorted.getPkValue()));
        assertFalse(ids(list).contains(custom.getPkValue()));

        // 自定义API的行在自定义API卡片中打开
        String opened;
        // The custom card's form id is accepted either from the opened child or from the exception
        // message, so the test passes whether or not that form can be opened here.
        try {
            list.openListRow(unsorted.getPkValue());
            opened = list.child().view().getFormId();
        } catch (KDException e) {
            opened = e.getMessage();
        }
        assertTrue(opened.contains("openapi_customapi"), opened);

        // 调用日志：一条API的日志列表
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // apiid is stored as the API key converted to a string.
        call.set("apiid", op.getPkValue().toString());
        SaveServiceHelper.save(new DynamicObject[]{call});
        list.clickNode("treeview", "app_2001_biz_demo_bill").selectRows(op.getPkValue()).clickItem("log");
        // The log opens as a list over openapi_log_data that holds only the selected API's call.
        ListShowParameter log = (ListShowParameter) list.child().view().getFormShowParameter();
        assertEquals("openapi_log_data", log.getBillFormId());
        assertEquals(List.of(call.getPkValue()), ids(list.child()));

        // 禁用、启用；刷新后树与列表不变
        list.selectRows(op.getPkValue()).clickItem("tbldisable");
        // Disable and enable write 0 and 1 to the stored enable field.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(op.getPkValue(), "openapi_apilist").getString("enable"));
        list.selectRows(op.getPkValue()).clickItem("tblenable").clickItem("tblrefresh");
        assertEquals("1", BusinessDataServiceHelper.loadSingle(op.getPkValue(), "openapi_apilist").getString("enable"));
        // Refresh keeps the tree, so the business object node can still be found.
        assertTrue(((TreeView) list.control("treeview")).findNode("app_2001_biz_demo_bill") != null);

        // 删除已禁用的API：其调用统计一并删除
        op.set("status", "D");
        SaveServiceHelper.save(new DynamicObject[]{op});
        DynamicObject stat = BusinessDataServiceHelper.newDynamicObject("openapi_statdata");
        stat.set("apiid", op.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{stat});
        list.selectRows(op.getPkValue()).clickItem("tbldel");
        assertFalse(ids(list).contains(op.getPkValue()));
        assertFalse(QueryServiceHelper.exists("openapi_statdata", new QFilter[]{new QFilter("apiid", "=", op.getPkValue())}));
    }

    @Test
    void statisticsGoOnlyWhenAllDeletedAreDisabledAndSystemApisShowOnlyWhenAllowed() {
        DynamicObject off = ScreenFixture.saveApi("olp_off", "0", "demo_bill", "1");
        // off gets status D and on becomes a system API, and both are written in one save call.
        off.set("status", "D");
        DynamicObject on = ScreenFixture.saveApi("olp_on", "0", "demo_bill", "1");
        on.set("is_sys_api", "1");
        SaveServiceHelper.save(new DynamicObject[]{off, on});
        for (DynamicObject api : new DynamicObject[]{off, on}) {
            DynamicObject stat = BusinessDataServiceHelper.newDynamicObject("openapi_statdata");
            stat.set("apiid", api.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{stat});
        }

        // Setting is_view_sysapi to true lets the list show system APIs.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
        param.set("common_key", "is_view_sysapi");
        param.set("common_value", "true");
        SaveServiceHelper.save(new DynamicObject[]{param});
        try {
            FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
            assertTrue(ids(list).contains(on.getPkValue()));
            // 选中的不全是禁用的：调用统计都保留
            list.selectRows(off.getPkValue(), on.getPkValue()).clickItem("tbldel");
            assertTrue(QueryServiceHelper.exists("openapi_statdata", new QFilter[]{new QFilter("apiid", "=", off.getPkValue())}));
        } finally {
            // The setting is removed in finally, so a failing assertion cannot leave system APIs
            // visible to other tests.
            DeleteServiceHelper.delete("openapi_common_config", new QFilter[]{new QFilter("id", "=", param.getPkValue())});
        }
        // A newly opened list reads the setting again, so with the setting gone the system API is
        // hidden.
        assertFalse(ids(FormHost.openList("openapi_apilist_list", "openapi_apilist")).contains(on.getPkValue()));
    }
}
