/*
 * Exercises the API service list screen through FormHost. It uses data saved once for the whole
 * class: cloud l10c with app l10a1, cloud l10empty with no app, and app l10a2 under cloud 1001.
 * Each test saves its own open_apiservice rows through ApiServiceFixture and opens a list. It then
 * acts through tree nodes, row selection and toolbar items. Finally it checks the shown rows, the
 * child forms and their custom parameters, tip messages, stored records and local caches. Rows are
 * never deleted between tests, so row checks filter by number prefix.
 */
package kd.bos.form.plugin.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.host.FormHost;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧版API列表（open_apiservice）：云—应用树、过滤、新增向导、修改、删除、启用禁用、升级、授权、导出与行点击
 */
class APIServiceListPluginTest {

    /**
     * Runs once before every test in the class, so the clouds and apps it saves are shared by all
     * tests and stay in place while they run.
     */
    @BeforeAll
    static void data() {
        ScreenFixture.context();
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        cloud.set("id", "l10c");
        cloud.set("number", "l10c");
        cloud.set("name", "列表云");
        // A cloud with no app at all; the tree test expects no node for it.
        DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizcloud");
        empty.set("id", "l10empty");
        empty.set("number", "l10empty");
        empty.set("name", "空云");
        SaveServiceHelper.save(new DynamicObject[]{cloud, empty});
        // App l10a1 hangs under the new cloud, while l10a2 goes under cloud 1001, which the tree
        // shows as node cloud_1001.
        ApiServiceFixture.app("l10a1", "l10c");
        ApiServiceFixture.app("l10a2", "1001");
    }

    /**
     * Each test opens its own list, so tree focus and row selection start from the screen's
     * defaults.
     */
    private static FormHost list() {
        return FormHost.openList("open_apiservice_list", "open_apiservice");
    }

    /**
     * Takes the number of every shown row, keeps only those starting with l10f and sorts them.
     * Rows saved by other tests and the list's own order then cannot change the result. It is
     * empty when no such row is shown.
     */
    private static List<String> numbers(FormHost list) {
        return list.listRows().stream().map(r -> r.getString("number")).filter(n -> n.startsWith("l10f")).sorted().collect(Collectors.toList());
    }

    @Test
    void treeOfCloudsAndAppsFiltersTheListAndHidesSystemApis() {
        ApiServiceFixture.api("l10f_one", "2", "l10a1", null, null);
        ApiServiceFixture.api("l10f_two", "2", "l10a2", null, null);
        DynamicObject sys = ApiServiceFixture.api("l10f_sys", "2", "l10a1", null, null);
        // The system flag is set after the fixture has saved the row, so it is saved a second time
        // to store the flag; the list must leave this row out although its number matches the l10f
        // filter.
        sys.set("is_sys_api", "1");
        SaveServiceHelper.save(new DynamicObject[]{sys});

        FormHost list = list();
        TreeNode root = ((ListView) list.view()).getTreeModel().getRoot();
        // Tree node ids are the prefix cloud_ or app_ followed by the record id, and l10a1 is the
        // first child of its cloud.
        assertEquals("app_l10a1", root.getTreeNode("cloud_l10c", 1).getChildren().get(0).getId());
        assertNull(root.getTreeNode("cloud_l10empty", 1));
        // No node is focused yet, so every create item and the authorize item are expected hidden.
        assertFalse(list.isVisible("btnnew") || list.isVisible("tblnew") || list.isVisible("baritemap_authorize"));
        assertEquals(List.of("l10f_one", "l10f_two"), numbers(list));

        // Focusing an app limits the rows to that app and shows the authorize item; focusing a
        // cloud limits them to the apps of that cloud.
        list.clickNode("treeview", "app_l10a1");
        assertEquals(List.of("l10f_one"), numbers(list));
        assertTrue(list.isVisible("baritemap_authorize"));
        list.clickNode("treeview", "cloud_1001");
        assertEquals(List.of("l10f_two"), numbers(list));
        // An empty node id brings back the unfiltered list and hides the authorize item again.
        list.clickNode("treeview", "");
        assertEquals(List.of("l10f_one", "l10f_two"), numbers(list));
        assertFalse(list.isVisible("baritemap_authorize"));
    }

    @Test
    void newOpensTheGuideThenTheCardItAsksFor() {
        FormHost list = list();
        // The add item needs a focused app: the guide gets its appId from the app node, without
        // the app_ prefix.
        list.clickNode("treeview", "app_l10a1").clickItem("tbladd");
        FormHost guide = list.child();
        assertEquals("open_apiserivce_guide_new", guide.view().getFormId());
        assertEquals("l10a1", guide.view().getFormShowParameter().getCustomParam("appId"));

        BaseShowParameter card = new BaseShowParameter();
        card.setFormId("open_apiservice");
        card.setCustomParam("appid", "l10a1");
        card.setCustomParam("apiservicetype", "2");
        // Closing the guide with a show parameter makes the list open that card. A type 2 card
        // keeps the {serviceName} placeholder until a number is typed, then uses it as the last
        // path segment.
        guide.closeWith(card);
        assertEquals("/app/l10a1/{serviceName}", list.child().value("urlformat"));
        list.child().setValue("number", "l10_new");
        assertEquals("/app/l10a1/l10_new", list.child().value("urlformat"));
    }

    @Test
    void modifyOpensTheCardOfTheRowAndAnAiApiInItsOwnForm() {
        // Type 1 is the AI kind. The fixture stores /app/l10a1/l10_ai as its address, yet the card
        // is expected to show /ai/do.
        DynamicObject ai = ApiServiceFixture.api("l10_ai", "1", "l10a1", null, null);
        FormHost list = list();
        list.selectRows(ai.getPkValue()).clickItem("tbledit");
        assertEquals("open_apiservice", list.child().view().getFormId());
        assertEquals("/ai/do", list.child().value("urlformat"));
        assertEquals(ai.getPkValue(), list.child().data().getPkValue());
    }

    @Test
    void deleteDropsStatisticsOfDisabledApisAndEnableDisableClearCaches() {
        DynamicObject on = ApiServiceFixture.api("l10_on", "2", "l10a2", null, null);
        DynamicObject off = ApiServiceFixture.api("l10_off", "2", "l10a2", null, null);
        // One statistics row per API, keyed by apiid, so the delete below can be checked for each
        // API apart.
        DynamicObject[] stats = {BusinessDataServiceHelper.newDynamicObject("openapi_statdata"), BusinessDataServiceHelper.newDynamicObject("openapi_statdata")};
        stats[0].set("apiid", on.getPkValue());
        stats[1].set("apiid", off.getPkValue());
        SaveServiceHelper.save(stats);
        FormHost list = list();

        // The cache value is set just before the disable, so its absence afterwards can only come
        // from that action.
        LocalCacheUtil.setCacheByKey(OpenApiData.class.getName(), "k", "v");
        list.selectRows(off.getPkValue()).clickItem("tbldisable");
        assertEquals("0", QueryServiceHelper.queryOne("open_apiservice", "enable", new QFilter[]{new QFilter("id", "=", off.getPkValue())}).getString("enable"));
        assertNull(LocalCacheUtil.getCacheByKey(OpenApiData.class.getName(), "k"));

        LocalCacheUtil.setCacheByKey("apiserviceId", "k", "v");
        // Both rows are deleted together, one enabled and one now disabled.
        list.selectRows(on.getPkValue(), off.getPkValue()).clickItem("tbldel");
        assertFalse(QueryServiceHelper.exists("open_apiservice", new QFilter[]{new QFilter("number", "in", new String[]{"l10_on", "l10_off"})}));
        // The statistics of the enabled API stay, while those of the disabled one are removed with
        // it.
        assertTrue(QueryServiceHelper.exists("openapi_statdata", new QFilter[]{new QFilter("apiid", "=", on.getPkValue())}));
        assertFalse(QueryServiceHelper.exists("openapi_statdata", new QFilter[]{new QFilter("apiid", "=", off.getPkValue())}));
        assertNull(LocalCacheUtil.getCacheByKey("apiserviceId", "k"));
    }

    @Test
    void upgradeOpensTheNewCardWithTheApiAndRefusesAiAndSeveralRows() {
        // A type 0 row for batchsave. Its httpmethod is set after the fixture save, so it is saved
        // again.
        DynamicObject save = ApiServiceFixture.api("l10_up", "0", "l10a1", "demo_bill", "batchsave");
        save.set("httpmethod", "0");
        SaveServiceHelper.save(new DynamicObject[]{save});
        DynamicObject custom = ApiServiceFixture.api("l10_upc", "2", "l10a1", null, null);
        DynamicObject ai = ApiServiceFixture.api("l10_upai", "1", "l10a1", null, null);
        FormHost list = list();

        list.selectRows(save.getPkValue()).clickItem("tblupgrade");
        FormHost card = list.child();
        assertEquals("openapi_apilist", card.view().getFormId());
        // For this batchsave row with httpmethod 0, the new card is expected to get operation
        // query and httpmethod 1, plus the row's business object.
        assertEquals("query", card.view().getFormShowParameter().getCustomParam("operation"));
        assertEquals("1", card.view().getFormShowParameter().getCustomParam("httpmethod"));
        assertEquals("demo_bill", card.view().getFormShowParameter().getCustomParam("bizobject"));
        list.selectRows(custom.getPkValue()).clickItem("tblupgrade");
        // A type 2 row upgrades into the custom API form instead.
        assertEquals("openapi_customapi", list.child().view().getFormId());

        // Neither refused click opens a form. Each adds one tip, in click order, and the two cards
        // opened above stay the only children.
        list.selectRows(ai.getPkValue()).clickItem("tblupgrade");
        list.selectRows(custom.getPkValue(), save.getPkValue()).clickItem("tblupgrade");
        assertEquals(List.of("AI服务暂不支持升级。", "每次只能选中一条API。"), list.messages("tip"));
        assertEquals(2, list.view().getChildren().size());
    }

    @Test
    void authorizeOpensTheAuthorizationOfTheAppsOfACloudOrOfOneAppFoundOrMade() {
        FormHost list = list();
        // On a cloud node the authorization gets the ids of that cloud's apps, here only l10a1,
        // with type cloud.
        list.clickNode("treeview", "cloud_l10c").clickItem("baritemap_authorize");
        assertEquals(List.of("l10a1"), list.child().view().getFormShowParameter().getCustomParam("appIds"));
        assertEquals("cloud", list.child().view().getFormShowParameter().getCustomParam("type"));

        // App l10a2 has no authorization record yet, so a new one opens with no pk. Once it is
        // saved for that app, the same item opens the stored record.
        list.clickNode("treeview", "app_l10a2").clickItem("baritemap_authorize");
        FormHost made = list.child();
        assertEquals("app", made.view().getFormShowParameter().getCustomParam("type"));
        assertNull(((BaseShowParameter) made.view().getFormShowParameter()).getPkId());
        made.pickF7("bizapp", "l10a2");
        made.clickItem("bar_save").close();
        // The tree focus is still on app_l10a2, so no node click is needed before the item.
        list.clickItem("baritemap_authorize");
        assertEquals(made.data().getPkValue(), list.child().data().getPkValue());
        assertEquals("l10a2", list.child().data().getString("bizapp.id"));
    }

    @Test
    void batchUserAuthorizationOpensWithTheNumbersOfTheSelectedApis() {
        DynamicObject a = ApiServiceFixture.api("l10_ua", "2", "l10a1", null, null);
        DynamicObject b = ApiServiceFixture.api("l10_ub", "2", "l10a1", null, null);
        FormHost list = list();
        // With no row selected only a tip is shown.
        list.clickItem("bar_userauthorize");
        assertEquals(List.of("请选择要执行的数据。"), list.messages("tip"));
        list.selectRows(a.getPkValue(), b.getPkValue()).clickItem("bar_userauthorize");
        List<String> numbers = list.child().view().getFormShowParameter().getCustomParam("apiNumbers");
        // Sorted first, because the order of the passed numbers is not fixed by the selection.
        assertEquals(List.of("l10_ua", "l10_ub"), numbers.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    void exportPdfDownloadsOneFilePerSelectedRow() {
        DynamicObject a = ApiServiceFixture.api("l10_pdf", "0", "l10a1", "demo_bill", "save");
        FormHost list = list();
        list.clickItem("exportpdf");
        assertEquals(List.of("请选择要导出的数据。"), list.messages("tip"));
        // Each selected row yields one opened download whose URL holds the API number followed by
        // .pdf; the URL is also the failure message.
        list.selectRows(a.getPkValue()).clickItem("exportpdf");
        List<String> urls = list.view().getOpenedUrls();
        assertEquals(1, urls.size());
        assertTrue(urls.get(0).contains("l10_pdf.pdf"), urls.get(0));
    }

    @Test
    void rowClickMovesTheTreeToTheAppOfTheRow() {
        DynamicObject a = ApiServiceFixture.api("l10_rc1", "2", "l10a1", null, null);
        DynamicObject b = ApiServiceFixture.api("l10_rc2", "2", "l10a2", null, null);
        FormHost list = list();
        TreeView tree = list.control("treeview");
        // Clicking a row focuses its app node and expands that app's cloud.
        list.clickListRow(b.getPkValue());
        assertEquals("app_l10a2", tree.getFocusNode().getId());
        assertTrue(tree.getExpanded().contains("cloud_1001"));
        list.clickListRow(a.getPkValue());
        assertEquals("app_l10a1", tree.getFocusNode().getId());
        // After a row of the other cloud is clicked, its cloud is the only expanded node, so the
        // earlier expansion was dropped.
        assertEquals(List.of("cloud_l10c"), List.copyOf(tree.getExpanded()));
    }
}
