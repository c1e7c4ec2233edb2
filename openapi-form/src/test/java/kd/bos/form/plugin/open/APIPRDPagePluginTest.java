/*
 * JUnit tests for the open_apiprd page, driven through FormHost and ScreenFixture. A helper saves
 * version 1 APIs with a URL format, a description, one URL parameter, one body parameter and one
 * response parameter. The test then checks which APIs appear in the tree and the detail labels and
 * example editors for a POST and a GET API. It also checks that the tree still finds the POST node
 * after a cloud is picked.
 */
package kd.bos.form.plugin.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.host.FormHost;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * APIPRDPagePlugin：应用→API（1.0）的树，点击API显示基本信息、参数与示例；按云重建树
 */
class APIPRDPagePluginTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    /**
     * httpMethod "1" shows as POST and "0" as GET on the page, as the assertions below check.
     */
    private static DynamicObject saveV1Api(String number, String httpMethod) {
        DynamicObject api = ScreenFixture.saveApi(number, "0", "demo_bill", httpMethod);
        api.set("version", "1");
        api.set("urlformat", "/app/demo_app/" + number);
        api.set("discription", "演示接口");
        // The URL parameter appears in the expected request URL as the query part ?lang={lang}.
        api.getDynamicObjectCollection("urlparamentryentity").addNew().set("urlparamname", "lang");
        DynamicObject body = api.getDynamicObjectCollection("bodyentryentity").addNew();
        body.set("paramname", "billno");
        body.set("paramtype", "String");
        // The example is JSON text, so the request editor shows "billno":"B-1", and respexample 7
        // shows as "id":7.
        body.set("example", "\"B-1\"");
        DynamicObject resp = api.getDynamicObjectCollection("respentryentity").addNew();
        resp.set("respparamname", "id");
        resp.set("respparamtype", "Long");
        resp.set("respexample", "7");
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    private static String label(FormHost page, String key) {
        return ((Label) page.control(key)).getText();
    }

    @Test
    void treeAndDetailsOfLegacyApis() {
        DynamicObject post = saveV1Api("prd_post", "1");
        DynamicObject get = saveV1Api("prd_get", "0");
        // Not saved through saveV1Api, so it has no version 1, and the assertion below expects it
        // missing from the tree.
        ScreenFixture.saveApi("prd_v2", "0", "demo_bill", "1");
        // 未指定应用的API按表单归入应用：同一表单的都在，禁用的不在
        DynamicObject[] free = {saveV1Api("prd_free1", "1"), saveV1Api("prd_free2", "1"), saveV1Api("prd_free_off", "1")};
        for (DynamicObject api : free) {
            // appid is cleared after the first save and the APIs are saved again below.
            api.set("appid", null);
        }
        free[2].set("enable", "0");
        SaveServiceHelper.save(free);

        FormHost page = FormHost.openList("open_apiprd", "open_apiservice");
        TreeView tree = page.control("treeview");
        TreeNode app = tree.findNode(ScreenFixture.APP);
        assertEquals("8609760E-EF83-4775-A9FF-CCDEC7C0B689", app.getParentid());
        assertTrue(app.getChildren().stream().anyMatch(n -> n.getId().equals(post.getPkValue().toString())));
        assertFalse(app.getChildren().stream().anyMatch(n -> "prd_v2".equals(n.getText())));
        // Counts nodes starting with prd_free: prd_free1 and prd_free2 give 2, and the disabled
        // prd_free_off must not be there.
        assertEquals(2, app.getChildren().stream().filter(n -> n.getText().startsWith("prd_free")).count());

        page.clickNode("treeview", post.getPkValue().toString());
        assertEquals("prd_post", label(page, "apiname"));
        assertEquals("演示接口", label(page, "apides"));
        assertEquals("POST", label(page, "reqtype"));
        // The path is the saved urlformat, and the lang URL parameter becomes a {lang}
        // placeholder.
        assertEquals("http://127.0.0.1:8080/ierp/kapi/app/demo_app/prd_post?lang={lang}", label(page, "requrl"));
        assertEquals("billno", page.value("paramname", 0));
        assertTrue(((CodeEdit) page.control("requestedit")).getText().contains("\"billno\":\"B-1\""));
        assertTrue(((CodeEdit) page.control("responseedit")).getText().contains("\"id\":7"));
        assertTrue(page.isVisible("bodytab"));
        // POST shows five anchor items; the GET case below expects four, with the body tab hidden.
        assertEquals(5, ((AnchorControl) page.control("anchorcontrolap")).getItems().size());

        // GET：没有请求体与其示例
        page.clickNode("treeview", get.getPkValue().toString());
        assertEquals("GET", label(page, "reqtype"));
        assertFalse(page.isVisible("bodytab") || page.isVisible("reqbodypanel"));
        // The GET view has no body rows, although the saved API has a body row.
        assertEquals(0, page.model().getEntryRowCount("bodyentryentity"));
        assertEquals(4, ((AnchorControl) page.control("anchorcontrolap")).getItems().size());

        // 选云：树按云重建
        assertTrue(page.pickF7("cloudcombo", ScreenFixture.CLOUD));
        // After picking the cloud, the rebuilt tree still holds the POST node.
        assertTrue(tree.findNode(post.getPkValue().toString()) != null);
    }
}
