/*
 * Exercises the open_apiservice card in FormHost, either as new cards built the way the guide
 * would pass type and app, or on rows saved through ApiServiceFixture. Tests change fields, click
 * items, pick base data and close child forms with prepared results. They then check the derived
 * fields, entry rows, messages, child form parameters, stored records and caches. Two system
 * properties, login_api_support_anonymous and api.AllowKVQuery, are set inside try blocks and
 * cleared in finally. The expected results rely on them only within that test. Records saved here
 * stay for later tests, so numbers carry the c10 prefix.
 */
package kd.bos.form.plugin.open;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.host.FormHost;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.form.plugin.ScreenFixture;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 旧版API卡片（open_apiservice）：新建与打开、地址与操作随字段变化、匿名与仅第三方授权、内容格式、
 * KSQL模式与过滤页签、从业务对象添加参数、插件注册、保存、预览与关闭
 */
class APIServicePluginTest {

    @BeforeAll
    static void login() {
        // Runs once before all tests of the class.
        ScreenFixture.context();
    }

    /** 向导选定类型与应用后打开的新卡片 */
    private static FormHost newCard(String type, String appId) {
        // A null appId leaves the app empty. A type 0 card then takes it from the picked business
        // object, and a type 1 save reports it as missing.
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("open_apiservice");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("apiservicetype", type);
        p.setCustomParam("appid", appId);
        return FormHost.open(p);
    }

    @Test
    void newCardFromTheGuideAndAnExistingApi() {
        FormHost card = newCard("0", null);
        // A new type 0 card starts with placeholders for both business object and operation, plus
        // two default header rows, the first valued application/json.
        assertEquals("/sys/{formId}/{operationId}", card.value("urlformat"));
        assertEquals(List.of("Content-Type", "accesstoken"), ScreenFixture.column(card, "headerentryentity", "headername"));
        assertEquals("application/json", card.value("headervalue", 0));
        // Both hidden on a new card while login_api_support_anonymous is not set.
        assertFalse(card.isVisible("bar_apiauthorize") || card.isVisible("allowguest"));

        DynamicObject api = ApiServiceFixture.api("c10_open", "0", "2001", "demo_bill", "save");
        card = FormHost.open("open_apiservice", api.getPkValue());
        // An opened row shows its stored address. Its number is locked, and the operation combo
        // offers eleven operations in this fixed order.
        assertEquals("/sys/demo_bill/save", card.value("urlformat"));
        assertFalse(card.isEnabled("number"));
        List<String> ops = ((ComboEdit) card.control("operation")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(List.of("load", "query", "delete", "save", "batchsave", "appendentryrows", "deleteentryrows", "submit", "unsubmit", "audit", "unaudit"), ops);
    }

    @Test
    void urlAppOperationsAndHeadersFollowTheFields() {
        FormHost card = newCard("0", null);
        // A third header row is added, but picking the business object brings the header entry
        // back to the two defaults, dropping x-own.
        card.model().createNewEntryRow("headerentryentity");
        card.setValue("headername", "x-own", 2);
        card.pickF7("bizobject", "demo_bill");
        assertEquals("/sys/demo_bill/{operationId}", card.value("urlformat"));
        // The app is filled from the picked business object, since the new card got no appId.
        assertEquals("2001", ((DynamicObject) card.value("appid")).getPkValue());
        assertEquals(11, ((ComboEdit) card.control("operation")).getComboItems().size());
        assertEquals(List.of("Content-Type", "accesstoken"), ScreenFixture.column(card, "headerentryentity", "headername"));
        card.setValue("operation", "audit");
        assertEquals("/sys/demo_bill/audit", card.value("urlformat"));

        card = newCard("2", "2001");
        // The app segment shows demo_app rather than the id 2001, and the number replaces the
        // placeholder once typed.
        assertEquals("/app/demo_app/{serviceName}", card.value("urlformat"));
        card.setValue("number", "c10_svc");
        assertEquals("/app/demo_app/c10_svc", card.value("urlformat"));
        ApiServiceFixture.app("c10app", "1001");
        // Picking another app rewrites only the app segment and keeps the number.
        card.pickF7("appid", "c10app");
        assertEquals("/app/c10app/c10_svc", card.value("urlformat"));
    }

    @Test
    void anonymousAndThirdAppOnlySwitchesClearTheGuestCachesAndLockEachOther() {
        // Enables the anonymous switch for this test only; the finally block clears it even when
        // an assertion fails.
        System.setProperty("login_api_support_anonymous", "true");
        try {
            FormHost card = FormHost.open("open_apiservice", ApiServiceFixture.api("c10_guest", "2", "2001", null, null).getPkValue());
            assertTrue(card.isVisible("allowguest"));
            // Both guest caches are filled before each switch, so a null afterwards shows the
            // switch cleared them.
            LocalMemoryCache guest = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("OpenAPI100001", "AllowGuestApi", new CacheConfigInfo());
            guest.put("k", "v");
            LocalCacheUtil.setCacheByKey("guestapi", "100001", "v");
            card.setValue("allowguest", true);
            // Allowing guests shows exactly one tip.
            assertEquals(1, card.messages("tip").size());
            assertNull(guest.get("k"));
            assertNull(LocalCacheUtil.getCacheByKey("guestapi", "100001"));

            guest.put("k", "v");
            // Restricting to third party apps forces allowguest to false and locks it, clearing
            // the guest cache again. Turning the restriction off unlocks allowguest but leaves its
            // value alone.
            card.setValue("isonlythirdappauth", true);
            assertEquals(Boolean.FALSE, card.value("allowguest"));
            assertFalse(card.isEnabled("allowguest"));
            assertNull(guest.get("k"));
            card.setValue("isonlythirdappauth", false);
            assertTrue(card.isEnabled("allowguest"));
        } finally {
            System.clearProperty("login_api_support_anonymous");
        }
    }

    @Test
    void contentTypeGoesToTheHeaderRow() {
        FormHost card = newCard("2", "2001");
        // Content type 1 writes text/json into header row 0.
        card.setValue("contenttype", "1");
        assertEquals("text/json", card.value("headervalue", 0));
        // With the header entry emptied, the content type change adds one Content-Type row, so the
        // accesstoken row is not restored.
        card.model().deleteEntryData("headerentryentity");
        card.setValue("contenttype", "0");
        assertEquals(List.of("Content-Type"), ScreenFixture.column(card, "headerentryentity", "headername"));
        assertEquals("application/json", card.value("headervalue", 0));
    }

    @Test
    void ksqlModeAndTheFilterTabFollowTheInputParameters() {
        // The filter tab is expected only under api.AllowKVQuery, which is set for this test and
        // cleared in finally.
        System.setProperty("api.AllowKVQuery", "true");
        try {
            FormHost card = newCard("0", null);
            assertTrue(card.isVisible("queryfiltertab"));
            // KSQL mode changes the caption and hides the add, insert and delete items of the
            // filter entry; normal mode shows them again.
            card.setValue("isksql", true);
            assertEquals("KSQL模式", ((FieldEdit) card.control("isksql")).getCaption().getLocaleValue());
            assertFalse(card.isVisible("addqueryfilter") || card.isVisible("insertqueryfilter") || card.isVisible("deletequeryfilter"));
            card.setValue("isksql", false);
            assertEquals("普通模式", ((FieldEdit) card.control("isksql")).getCaption().getLocaleValue());
            assertTrue(card.isVisible("addqueryfilter"));

            card.model().createNewEntryRow("urlparamentryentity");
            card.setValue("urlparamname", "billno", 0);
            card.clickItem("addqueryfilter").clickItem("addqueryfilter");
            // The filter value gone matches no URL parameter.
            card.setValue("filter_value", "billno", 0);
            card.setValue("filter_value", "gone", 1);
            card.selectTab("tabap", "queryfiltertab");
            // Opening the tab rebuilds the value combo from the URL parameter names. It blanks any
            // row whose value is no longer offered, so row 1 turns into an empty string.
            assertEquals(List.of("billno"), ((ComboEdit) card.control("filter_value")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
            assertEquals(List.of("billno", ""), ScreenFixture.column(card, "filter_entity", "filter_value"));
        } finally {
            System.clearProperty("api.AllowKVQuery");
        }
    }

    /** 字段选择界面选中这些字段后返回 */
    private static FormHost choose(FormHost card, boolean asMap, String... fields) {
        // The chooser is the card's current child. The given paths, in the form entity/field/type,
        // are selected, then the chooser closes either with the selected rows or with a map
        // holding them under selectRow. The response-parameter path is the one given the map form.
        FormHost chooser = card.child();
        chooser.selectRows((Object[]) fields);
        HashMap<String, Object> map = new HashMap<>();
        map.put("selectRow", chooser.selectedRows());
        chooser.closeWith(asMap ? map : chooser.selectedRows());
        return chooser;
    }

    @Test
    void queryBodyFilterAndResponseParametersComeFromTheFieldChooser() {
        System.setProperty("api.AllowKVQuery", "true");
        try {
            FormHost card = newCard("0", null);
            card.selectTab("tabap", "queryparam").clickItem("queryparam");
            // Without a business object the query parameter item only shows a tip and opens
            // nothing.
            assertEquals(List.of("“业务对象”字段信息或者“所属应用”为空，请先录入。"), card.messages("tip"));
            card.pickF7("bizobject", "demo_bill");
            card.clickItem("queryparam");
            assertEquals("demo_bill", card.child().view().getFormShowParameter().getCustomParam("entityId"));
            choose(card, false, "demo_bill/billno/String", "demo_bill/bizdate/Date");
            card.clickItem("queryparam");
            // Choosing billno a second time adds no row. Names come from the middle segment of
            // each path and types from the last one, so the entry keeps billno then bizdate.
            choose(card, false, "demo_bill/billno/String");
            assertEquals(List.of("billno", "bizdate"), ScreenFixture.column(card, "urlparamentryentity", "urlparamname"));
            assertEquals(List.of("String", "Date"), ScreenFixture.column(card, "urlparamentryentity", "urlparamtype"));

            // 新行与当前行同级，同级已有的名称跳过
            card.model().createNewEntryRow("bodyentryentity");
            card.setValue("paramname", "data", 0);
            // The id of the data row is read back so the next row can be made its child.
            long data = card.model().getEntryRowEntity("bodyentryentity", 0).getLong("id");
            card.model().createNewEntryRow("bodyentryentity");
            card.setValue("pid", data, 1);
            card.setValue("paramname", "name", 1);
            card.selectTab("tabap", "bodytab").clickItem("bodytab");
            // The selected row is the child name, so chosen fields join its level under data, and
            // name is skipped because that level has it already.
            choose(card, false, "demo_bill/name/String", "demo_bill/amount/Double");
            assertEquals(List.of("data", "name", "amount"), ScreenFixture.column(card, "bodyentryentity", "paramname"));
            assertEquals(data, card.model().getEntryRowEntity("bodyentryentity", 2).getLong("pid"));

            card.model().createNewEntryRow("respentryentity");
            card.setValue("respparamname", "rows", 0);
            // Same setup for the response entry: billno already sits under rows, so only amount is
            // added there.
            long rows = card.model().getEntryRowEntity("respentryentity", 0).getLong("id");
            card.model().createNewEntryRow("respentryentity");
            card.model().getEntryRowEntity("respentryentity", 1).set("pid", rows);
            card.setValue("respparamname", "billno", 1);
            card.clickItem("addrespfromobj");
            // The response chooser is told it fills the response side through billPosition.
            assertEquals("responseBill", card.child().view().getFormShowParameter().getCustomParam("billPosition"));
            choose(card, true, "demo_bill/billno/String", "demo_bill/amount/Double");
            assertEquals(List.of("rows", "billno", "amount"), ScreenFixture.column(card, "respentryentity", "respparamname"));
            assertEquals(rows, card.model().getEntryRowEntity("respentryentity", 2).getLong("pid"));

            card.clickItem("addqueryfilter").clickItem("addqueryfilter");
            card.setValue("filter_column", "a", 0);
            card.setValue("filter_column", "b", 1);
            // Clicking the column cell of row 1 and choosing a field inserts a new row at index 1,
            // pushing b down instead of overwriting it.
            card.selectTab("tabap", "queryfiltertab").clickCell("filter_entity", "filter_column", 1, true);
            choose(card, false, "demo_bill/name/String");
            assertEquals(List.of("a", "name", "b"), ScreenFixture.column(card, "filter_entity", "filter_column"));

            card = newCard("2", "2001");
            // A type 2 card has no business object, so the body item opens the tree list F7
            // filtered by the card's app.
            card.selectTab("tabap", "bodytab").clickItem("bodytab");
            assertEquals("bos_treelistf7", card.child().view().getFormId());
            assertEquals("2001", card.child().view().getFormShowParameter().getCustomParam("appId"));
        } finally {
            System.clearProperty("api.AllowKVQuery");
        }
    }

    @Test
    void pluginsAreRegisteredInThePluginForm() {
        FormHost card = newCard("2", "2001");
        // The plugin field opens the plugin form, filtered by the card's app and by the webapi
        // script type.
        card.click("plugin");
        assertEquals("ide_plugins", card.child().view().getFormId());
        assertEquals("2001", card.child().view().getFormShowParameter().getCustomParam("bizappid"));
        assertEquals("webapi", card.child().view().getFormShowParameter().getCustomParam("scriptfiltertype"));
        // The returned list of plugin maps is stored as text in the plugin field.
        card.child().closeWith(Map.of("value", List.of(Map.of("className", "demo.Plugin", "enabled", true))));
        String plugin = (String) card.value("plugin");
        assertTrue(plugin.contains("demo.Plugin"), plugin);
        card.click("plugin");
        // Reopening passes the stored list back, one entry here. A null close result leaves the
        // field as it was.
        assertEquals(1, ((List<?>) card.child().view().getFormShowParameter().getCustomParam("value")).size());
        card.child().closeWith(null);
        assertEquals(plugin, card.value("plugin"));
    }

    @Test
    void saveRewritesTheAuthorizationRecordAndClearsTheCaches() {
        // User 1099 is saved only so it can be picked now and deleted later.
        DynamicObject gone = BusinessDataServiceHelper.newDynamicObject("bos_user");
        gone.set("id", 1099L);
        gone.set("number", "gone");
        gone.set("name", "gone");
        SaveServiceHelper.save(new DynamicObject[]{gone});
        FormHost card = newCard("2", "2001");
        card.setValue("number", "c10_save");
        // Picks users 1 and 1099 into the multi-select user field.
        card.pickF7("api_users", 1L, 1099L);
        LocalCacheUtil.setCacheByKey(OpenApiData.class.getName(), "k", "v");
        // The ApiModel cache is keyed by the API's address, built here from app demo_app and
        // number c10_save.
        LocalCacheUtil.setCacheByKey(ApiModel.class.getName(), "/app/demo_app/c10_save", "v");
        card.clickItem("bar_save");
        assertTrue(card.messages("error").isEmpty(), card.messages().toString());
        assertNull(LocalCacheUtil.getCacheByKey(OpenApiData.class.getName(), "k"));
        assertNull(LocalCacheUtil.getCacheByKey(ApiModel.class.getName(), "/app/demo_app/c10_save"));
        QFilter[] auth = {new QFilter("api_number", "=", "c10_save")};
        // Saving writes one authorization record per API number, holding both picked users.
        assertEquals(2, BusinessDataServiceHelper.loadSingle("open_apiauthorize", auth).getDynamicObjectCollection("api_users").size());

        // 已删除的用户不再带入卡片
        DeleteServiceHelper.delete("bos_user", new QFilter[]{new QFilter("id", "=", 1099L)});
        card = FormHost.open("open_apiservice", card.data().getPkValue());
        DynamicObjectCollection users = (DynamicObjectCollection) card.value("api_users");
        // Only user 1 remains after the reload.
        assertEquals(List.of(1L), users.stream().map(u -> u.getLong("fbasedataid_id")).collect(Collectors.toList()));
        card.clickItem("bar_save");
        // The second save rewrites the same record: there is still exactly one for this number.
        assertEquals(1, BusinessDataServiceHelper.load("open_apiauthorize", "id", auth).length);
    }

    @Test
    void saveRefusesBadInputWithTheCodesMessages() {
        // A stored type 0 row already uses demo_bill with unaudit, so a new card with the same
        // pair must be refused.
        ApiServiceFixture.api("c10_dupold", "0", "2001", "demo_bill", "unaudit");
        FormHost card = newCard("0", null);
        card.setValue("number", "c10_dup").pickF7("bizobject", "demo_bill");
        card.setValue("operation", "unaudit").clickItem("bar_save");
        assertEquals(List.of("API接口已存在，请禁用后再添加。"), card.messages("error"));
        card = newCard("0", "2001");
        // A type 0 card with an app but no business object or operation.
        card.setValue("number", "c10_noobj").clickItem("bar_save");
        assertEquals(List.of("业务对象或操作类型未填写。"), card.messages("error"));

        card = newCard("2", "2001");
        // Three faults at once. The errors come back in the order array rows, plugin, number, and
        // the extra Content-Type header row is gone even though the save failed.
        card.setValue("number", "a/b");
        card.model().createNewEntryRow("headerentryentity");
        card.setValue("headername", "Content-Type", 2);
        card.model().createNewEntryRow("bodyentryentity");
        card.setValue("paramname", "items", 0);
        card.setValue("paramtype", "Array", 0);
        card.setValue("plugin", "abc").clickItem("bar_save");
        assertEquals(List.of("请为Array类型items添加子行。", "插件格式有误，请重新选择插件。", "编码不能包含非法字符/，请重新输入。"), card.messages("error"));
        assertEquals(List.of("Content-Type", "accesstoken"), ScreenFixture.column(card, "headerentryentity", "headername"));
        card = newCard("2", "2001");
        // A number with Chinese characters and a plugin list of two classes are both refused for
        // type 2.
        card.setValue("number", "接口").setValue("plugin", "[{\"className\":\"a.A\"},{\"className\":\"b.B\"}]").clickItem("bar_save");
        assertEquals(List.of("API编号不能包含中文，请重新输入。", "自定义服务最多只能有一个插件。"), card.messages("error"));

        FormHost ai = newCard("1", "2001");
        ai.model().createNewEntryRow("aicommand");
        // A type 1 card with an app and one command saves without error.
        ai.setValue("ainumber", "c10cmd", 0);
        ai.setValue("number", "c10_ai1").clickItem("bar_save");
        assertTrue(ai.messages("error").isEmpty(), ai.messages().toString());
        ai = newCard("1", null);
        // The two commands differ from each other, so the duplicate reported is c10cmd, already
        // saved with c10_ai1 above. The missing app adds a second error, and id 0 shows nothing
        // was saved.
        ai.model().batchCreateNewEntryRow("aicommand", 2);
        ai.setValue("ainumber", "c10cmd", 0);
        ai.setValue("ainumber", "c10cmd2", 1);
        ai.setValue("number", "c10_ai2").clickItem("bar_save");
        assertEquals(List.of("AI命令重复。", "所属应用未填写。"), ai.messages("error"));
        assertEquals(0L, ai.data().getLong("id"));
    }

    @Test
    void saveOfAQueryApiWritesTheHiddenQueryParameters() {
        System.setProperty("api.AllowKVQuery", "true");
        try {
            FormHost card = newCard("0", null);
            card.setValue("number", "c10_query").pickF7("bizobject", "demo_bill");
            card.setValue("operation", "query");
            card.model().batchCreateNewEntryRow("urlparamentryentity", 2);
            card.setValue("urlparamname", "billno", 0);
            card.setValue("urlparamtype", "String", 0);
            card.setValue("urlparamname", "bizdate", 1);
            card.setValue("urlparamtype", "Date", 1);
            card.clickItem("bar_save");
            // URL parameters alone are not enough for a query API: a response parameter is
            // required.
            assertEquals(List.of("返回参数不能为空。"), card.messages("error"));

            card.model().batchCreateNewEntryRow("respentryentity", 2);
            card.setValue("respparamname", "billno", 0);
            card.setValue("respparamname", "name", 1);
            // Each row is column, comparison, value, link. A row's link joins it to the next row,
            // so the last row needs none.
            String[][] filters = {{"billno", "STARTS_WITH", "billno", ""}, {"bizdate", "=", "bizdate", "AND"}, {"name", "IS_NULL", "", ""}};
            for (int i = 0; i < filters.length; i++) {
                card.clickItem("addqueryfilter");
                card.setValue("filter_column", filters[i][0], i);
                card.setValue("filter_compare", filters[i][1], i);
                card.setValue("filter_value", filters[i][2], i);
                card.setValue("filter_link", filters[i][3], i);
            }
            card.clickItem("bar_save");
            // Error messages pile up on the card. Index 0 is the earlier missing-response error,
            // and index 1 is the missing link on row 0.
            assertEquals("必须包含逻辑连接符 AND或者OR。", card.messages("error").get(1));
            card.setValue("filter_link", "OR", 0).clickItem("bar_save");
            // Still two after the fix, so this save added no error.
            assertEquals(2, card.messages("error").size());
            DynamicObject api = BusinessDataServiceHelper.loadSingle(card.data().getPkValue(), "open_apiservice");
            // The select list is built from the response names and the required list from the URL
            // parameter names, both joined by commas.
            assertEquals("billno,name", api.getString("selectparam"));
            assertEquals("billno,bizdate", api.getString("mustparam"));
            // 日期等于：当天的范围；为空：只取空值
            String filter = "billno  like  [billno%] OR (bizdate>=[bizdate] AND bizdate<=[bizdate]) AND name  is null    ";
            assertEquals(filter, api.getString("filterparam"));
            // The generated filter is also shown in the KSQL editor.
            assertEquals(filter, ((CodeEdit) card.control("ksqlfilter")).getText());

            String pk = card.data().getPkValue().toString();
            // A stale query_ksql entry for this pk, expected gone after the KSQL save.
            DistributeCacheUtil.setCacheByKey("query_ksql", pk, "old");
            card.setValue("isksql", true);
            ((CodeEdit) card.control("ksqlfilter")).setText("billno = [billno]");
            // In KSQL mode the editor text is saved as the filter unchanged.
            card.clickItem("bar_save");
            assertEquals("billno = [billno]", BusinessDataServiceHelper.loadSingle(pk, "open_apiservice").getString("filterparam"));
            assertNull(DistributeCacheUtil.getCacheByKey("query_ksql", pk));
        } finally {
            System.clearProperty("api.AllowKVQuery");
        }
    }

    @Test
    void previewShowsTheJsonOfTheBodyAndTheResponse() {
        FormHost card = newCard("2", "2001");
        // With empty body and response entries, each preview gives only a tip.
        card.operate("bodypreview");
        card.operate("resppreview");
        assertEquals(List.of("请求体暂无数据，请录入。", "返回内容无数据，请录入。"), card.messages("tip"));
        card.model().batchCreateNewEntryRow("bodyentryentity", 2);
        card.setValue("paramname", "data", 0);
        card.setValue("paramtype", "Object", 0);
        // Row 1 is made a child of the Object row data.
        card.setValue("pid", card.model().getEntryRowEntity("bodyentryentity", 0).getLong("id"), 1);
        card.setValue("paramname", "no", 1);
        card.setValue("example", "B1", 1);
        card.clickItem("bodypreview");
        assertEquals("api_param_priview", card.child().view().getFormId());
        String json = card.child().view().getFormShowParameter().getCustomParam("previewData");
        // The example of a child becomes its value in the preview JSON, under the key of its
        // parent.
        assertEquals("B1", JSON.parseObject(json).getJSONObject("data").getString("no"));
    }

    @Test
    void newOpensTheGuideAndCloseAsksNothing() {
        FormHost card = newCard("2", "2001");
        // The new item opens the guide as a child and leaves the current card's values as they
        // are.
        card.setValue("number", "c10_close").clickItem("bar_new");
        assertEquals("open_apiserivce_guide_new", card.child().view().getFormId());
        assertEquals("c10_close", card.value("number"));
        card.clickItem("bar_close");
        // Closing after an unsaved number change still closes at once, with no prompt, and the
        // model reports no pending change.
        assertTrue(card.view().isClosed());
        assertFalse(card.model().getDataChanged());
    }
}
