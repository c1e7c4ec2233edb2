/*
 * Drives the openapi_apidoc page, opened as a list over openapi_apilist. A signed-in user must
 * pick a cloud before the tree shows enabled APIs grouped by business object. Clicking an API node
 * fills the page's Markdown controls, which md reads back. The cloud picker rejects a cloud that
 * has no APIs and geturl produces a guest address, while a guest user (user id -1) gets every
 * cloud without a picker.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.host.FormHost;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * OpenApiDocPlugin：选云后启用的 2.0 API 树，点击API显示各段 Markdown，云选择只给有API的云，访客地址
 */
class OpenApiDocPluginTest {

    @BeforeEach
    void context() {
        ScreenFixture.context();
    }

    private static String md(FormHost doc, String key) {
        // Casts the control to Markdown and returns its current text, so the tests compare
        // rendered Markdown strings.
        return ((Markdown) doc.control(key)).getText();
    }

    @Test
    void docPageRendersTheChosenCloudsApis() {
        DynamicObject save = ApiDocumentExportTest.saveOrderApi("doc_save");
        DynamicObject off = ScreenFixture.saveApi("doc_off", "0", "demo_bill", "1");
        off.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{off});

        FormHost doc = FormHost.openList("openapi_apidoc", "openapi_apilist");
        // Before a cloud is chosen the page reports exactly one error, asking for a cloud.
        assertEquals(List.of("请选择云"), doc.messages("error"));
        assertTrue(doc.pickF7("cloudcombo", ScreenFixture.CLOUD));
        // The business object node sits two levels down: the root, then its first child, then the
        // node with id biz_demo_bill; API nodes under it use the API's primary key as their id.
        TreeNode biz = ((ListView) doc.view()).getTreeModel().getRoot().getChildren().get(0).getChildren().stream()
                .filter(n -> n.getId().equals("biz_demo_bill")).findFirst().get();
        assertTrue(biz.getChildren().stream().anyMatch(n -> n.getId().equals(save.getPkValue().toString())));
        // The API saved with enable 0 must not appear.
        assertFalse(biz.getChildren().stream().anyMatch(n -> n.getId().equals(off.getPkValue().toString())));

        doc.clickNode("treeview", save.getPkValue().toString());
        assertTrue(md(doc, "markdownap").contains("/kapi/v2/demo_app/doc_save"), md(doc, "markdownap"));
        assertTrue(md(doc, "markdownap").contains("POST"));
        assertTrue(md(doc, "markdown_header").contains("X-Trace"));
        // Each body row renders as a Markdown table row with name, type, required flag,
        // description and example; the nested qty row shows with a └ prefix.
        assertTrue(md(doc, "markdown_body").contains("| billno | String | Y | 单据编号 | B-001 |"), md(doc, "markdown_body"));
        assertTrue(md(doc, "markdown_body").contains("└ qty"));
        assertTrue(md(doc, "markdown_resp").contains("successCount"), md(doc, "markdown_resp"));
        assertTrue(md(doc, "jsonmd").startsWith("```json") && md(doc, "jsonmd").contains("\"billno\":\"B-001\""), md(doc, "jsonmd"));
        assertTrue(md(doc, "xmlmd").contains("<billno>B-001</billno>"), md(doc, "xmlmd"));
        assertTrue(md(doc, "soap1md").contains("Envelope") && md(doc, "soap2md").contains("Envelope"));
        assertTrue(md(doc, "jsonmd1").contains("successCount"));
        // The error-code section lists the API's own E404 alongside 1001.
        assertTrue(md(doc, "markdownap1").contains("E404") && md(doc, "markdownap1").contains("1001"));
        assertTrue(doc.isVisible("markdownap3") && doc.isVisible("mdflex"));
        // The anchor control must offer seven navigation items for the sections.
        assertEquals(7, ((AnchorControl) doc.control("anchorcontrolap")).getItems().size());

        // 点击应用节点：不报错，文档不变
        String shown = md(doc, "markdownap");
        doc.clickNode("treeview", ScreenFixture.APP);
        // Clicking the application node adds no error beyond the first one and leaves the shown
        // document as it was.
        assertEquals(List.of("请选择云"), doc.messages("error"));
        assertEquals(shown, md(doc, "markdownap"));

        // 没有API的云不可选
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        empty.set("id", "1009");
        empty.set("number", "doc_empty");
        empty.set("name", "空云");
        SaveServiceHelper.save(new DynamicObject[]{empty});
        // pickF7 returns false because the new cloud has no APIs.
        assertFalse(doc.pickF7("cloudcombo", empty.getPkValue()));

        // 访客地址
        doc.click("geturl");
        assertEquals("当前页面URL", doc.confirmMessage());
        assertEquals("http://127.0.0.1:8080/ierp?userId=Guest&accountId=100001&formId=openapi_apidoc&billFormId=openapi_apilist&type=list",
                ((FormView) doc.view()).getConfirmDetail());
    }

    @Test
    void guestSeesAllCloudsWithoutPicker() {
        ScreenFixture.saveApi("doc_guest", "0", "demo_customer", "0");
        // User id -1 makes the request a guest, which hides both the cloud picker and the URL
        // button.
        kd.bos.context.RequestContext.get().setCurrUserId(-1L);
        FormHost doc = FormHost.openList("openapi_apidoc", "openapi_apilist");
        assertFalse(doc.isVisible("cloudcombo") || doc.isVisible("geturl"));
        // With no cloud chosen, the root's children already include the application node.
        assertTrue(((ListView) doc.view()).getTreeModel().getRoot().getChildren().stream().anyMatch(n -> n.getId().equals(ScreenFixture.APP)));
        assertNull(doc.confirmMessage());
    }
}
