/*
 * Drives the cloud update form that opens from the API list toolbar. Local demo APIs are saved
 * with the same primary keys as cloud ones and a cloud source is picked. The listed rows are then
 * checked for type, local modify time and paging, and the chosen ones are imported and read back
 * from openapi_apilist. The resource server connection rows have to exist first, so start() writes
 * them once for the class.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 云更新（openapi_cloud_update，从API列表打开）：列出云端API资源服务（服务启动的替身）中本地没有或比本地新的API，分页，确定后导入所选的
 */
class CloudUpdateTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.url("");
        ApiFixture.resourceConnection();
    }

    /** 本地的演示应用接口，主键与云端的相同 */
    private static void localApi(long id, String number, String modified) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("id", id);
        api.set("number", number);
        api.set("name", "本地的" + number);
        api.set("urlformat", "/v2/demo_app/" + number);
        api.set("appid", "2001");
        api.set("bizobject", "demo_bill");
        // The form compares stdmodifytime with the cloud copy: an older local time lists the API
        // as newer in the cloud, and an equal time leaves it out.
        api.set("stdmodifytime", Timestamp.valueOf(modified));
        SaveServiceHelper.save(new DynamicObject[]{api});
    }

    private static List<Object> numbers(FormHost form) {
        return form.model().getEntryEntity("entryentity").stream().map(r -> r.get("number")).toList();
    }

    @Test
    void listsNewerCloudApisPagesAndImportsTheChosen() {
        GatewayFilter.bind(null, null);
        RequestContext.get().setCurrUserId(1L);
        // cu_newer is older than its cloud copy and cu_same matches its copy, so only cu_newer of
        // these two should be listed.
        localApi(9100002L, "cu_newer", "2026-11-01 10:00:00");
        localApi(9100003L, "cu_same", "2026-12-01 10:00:00");

        FormHost list = FormHost.openList("openapi_apilist_list", "openapi_apilist");
        list.clickItem("tblcloudupdate");
        FormHost cup = list.child();
        assertTrue(cup.pickF7("chcloud", "1001"));
        // 默认点击 应用→演示订单：云端该对象的API中本地没有的（1）与云端较新的（2）
        assertEquals(List.of("cu_new", "cu_newer"), numbers(cup));
        // Type 1 marks an API missing locally and type 2 one that is newer in the cloud; the
        // missing one has no local modify time.
        assertEquals(List.of(1, 2), cup.model().getEntryEntity("entryentity").stream().map(r -> r.get("type")).toList());
        assertNull(cup.value("localmodifytime", 0));
        assertEquals(Timestamp.valueOf("2026-11-01 10:00:00"), cup.value("localmodifytime", 1));

        EntryGrid grid = cup.control("entryentity");
        // With one row per page, page 1 shows cu_new and page 2 shows cu_newer.
        grid.setPageRows(1);
        assertEquals(List.of("cu_new"), numbers(cup));
        grid.setPageIndex(2);
        assertEquals(List.of("cu_newer"), numbers(cup));

        // Pressing OK with no row selected only shows a tip.
        cup.click("btnok");
        assertEquals(List.of("请选择API。"), cup.messages("tip"));
        // Back to a single page holding both rows, so indexes 0 and 1 select them.
        grid.setPageRows(20);
        grid.setPageIndex(1);
        cup.selectEntryRows("entryentity", 0, 1).click("btnok");
        FormHost importing = cup.child();
        // The import form lists the two chosen APIs; confirming closes it and leaves the update
        // list empty.
        assertEquals(2, importing.model().getEntryRowCount("entryentity"));
        importing.click("btnok");
        assertTrue(importing.view().isClosed());
        assertTrue(numbers(cup).isEmpty());

        // 9100001 had no local row, so it is created from the cloud together with its body
        // parameters; 9100002 is overwritten with the cloud name.
        DynamicObject added = BusinessDataServiceHelper.loadSingle(9100001L, "openapi_apilist");
        assertEquals("云端新增的保存", added.getString("name"));
        assertEquals("billno", added.getDynamicObjectCollection("bodyentryentity").get(0).getString("paramname"));
        assertEquals("云端修改的保存", BusinessDataServiceHelper.loadSingle(9100002L, "openapi_apilist").getString("name"));
    }
}
