/*
 * Drives the API card (openapi_apilist) and the property picker (openapi_entity_property) through
 * FormHost the way a user would. newCard opens a blank card, picks application 2001 and business
 * object demo_bill, and sets the number, which builds the request address. The tests then add
 * parameters through the picker child form and set filters, sort, headers and types. They check
 * the resulting values, the preview texts that preData reads from a preview child form, and the
 * collected messages.
 */
package kd.bos.openapi.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.host.FormHost;

/**
 * 操作API卡片（openapi_apilist）与属性选择（openapi_entity_property）经表单宿主打开与操作
 */
class OpenApiFormPluginTest {

    @BeforeAll
    static void context() {
        ScreenFixture.context();
    }

    /**
     * 新增接口卡片，选应用与业务对象（演示订单）并填编码
     */
    private static FormHost newCard(String number) {
        // The new card gets apiservicetype 0 as a custom parameter; ADDNEW status gives an unsaved
        // card whose key stays 0 until it is saved.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("openapi_apilist");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("apiservicetype", "0");
        FormHost card = FormHost.open(parameter);
        card.pickF7("appid", "2001");
        card.pickF7("bizobject", "demo_bill");
        // Returns the card so callers can chain further actions.
        return card.setValue("number", number);
    }

    private static Object preData(FormHost card, String item) {
        card.clickItem(item);
        // Each preview item opens a child form whose custom parameter preData holds the generated
        // text, and that value is returned as it is.
        return card.child().view().getFormShowParameter().getCustomParam("preData");
    }

    @Test
    void queryApiTakesConditionsSortHeadersAndPreviews() {
        FormHost card = newCard("card_query");
        // A new card defaults to the query operation, and its address is /v2/isv/<app>/<business
        // object>/<number>.
        assertEquals("query", card.value("operation"));
        assertEquals("/v2/isv/demo_app/demo_bill/card_query", card.value("urlformat"));
        card.clickItem("api_addformobj");
        card.child().checkRows("entryentity", 1, 1).checkRows("entryentity", 4, 1, 4).click("btn_ok");
        // 查询的请求参数同时成为条件行
        assertEquals(List.of("amount", "billno"), ScreenFixture.column(card, "bodyentryentity", "objpropname"));
        assertEquals(List.of("amount", "billno"), ScreenFixture.column(card, "filter_entity", "filter_column"));
        // Row 1 compares billno IN a parameter and row 0 compares amount GREATER a constant;
        // previewfilter later joins them in row order as (amount > 100 AND billno in '${billno}').
        card.setValue("filter_compare", "IN", 1).setValue("filter_value", "billno", 1);
        card.setValue("filter_compare", "GREATER", 0).setValue("filter_constant", "100", 0);
        // The sort field cell opens a single-row picker; choosing row 1 gives billno, and desc is
        // set afterwards.
        card.clickItem("addorderby").clickCell("orderby_entry", "order_field", 0, false);
        card.child().clickRow("entryentity", 1, false).click("btn_ok");
        card.setValue("order_mode", "desc", 0);
        card.clickItem("addrespfromobj");
        card.child().checkRows("entryentity", 1, 1).checkRows("entryentity", 2, 1, 2).click("btn_ok");
        assertEquals(List.of("billno", "name"), ScreenFixture.column(card, "respentryentity", "respparamname"));
        // Three header rows are preset, so new headers start at row 3; the second X-Demo at row 4
        // is refused, left blank, and raises one tip.
        card.clickItem("addheaderentry").setValue("headername", "X-Demo", 3);
        card.clickItem("addheaderentry").setValue("headername", "X-Demo", 4);
        assertEquals(List.of("Content-Type", "accesstoken", "Idempotency-Key", "X-Demo", ""), ScreenFixture.column(card, "headerentryentity", "headername"));
        assertEquals(List.of("X-Demo 参数已存在"), card.messages("tip"));

        // The body preview wraps example values in data, with 0 for the number field and an empty
        // string for text, and adds the paging fields pageSize 10 and pageNo 1.
        assertEquals("{\"data\":{\"amount\":0,\"billno\":\"\"},\"pageSize\":10,\"pageNo\":1}", preData(card, "bodypreview"));
        assertTrue(preData(card, "resppreview").toString().contains("\"rows\":[{\"billno\":\"\",\"name\":\"\"}]"));
        assertEquals("(amount > 100 AND billno in '${billno}')", preData(card, "previewfilter"));
        card.clickItem("bar_save");
        assertEquals(List.of("save成功。"), card.messages("success"));
        // order_by_hide is checked only after save, where it holds field and mode as billno desc.
        assertEquals("billno desc", card.value("order_by_hide"));

        Object saved = card.data().getPkValue();
        // Copy keeps the parameters but resets the key to 0; a new number rebuilds the address,
        // and saving gives a different key.
        card.clickItem("bar_copy");
        assertEquals(0L, card.data().getPkValue());
        assertEquals(List.of("amount", "billno"), ScreenFixture.column(card, "bodyentryentity", "objpropname"));
        card.setValue("number", "card_copy").clickItem("bar_save");
        assertEquals("/v2/isv/demo_app/demo_bill/card_copy", card.value("urlformat"));
        assertFalse(saved.equals(card.data().getPkValue()));
    }

    @Test
    void saveRefusesBadNumberPresetHeaderAndBadVersion() {
        FormHost card = newCard("card_check").setValue("operation", "save");
        card.clickItem("api_addformobj");
        card.child().checkRows("entryentity", 1, 1).click("btn_ok");
        card.setValue("is_unique_key", true, 0);
        // A number containing Chinese characters is refused, and the address keeps the last valid
        // number.
        card.setValue("number", "接口");
        assertEquals("/v2/isv/demo_app/demo_bill/card_check", card.value("urlformat"));
        card.clickItem("bar_save");
        card.setValue("number", "a b").clickItem("bar_save");
        card.setValue("number", "card_check").clickItem("addheaderentry").setValue("headername", "access_token", 3).clickItem("bar_save");
        card.selectEntryRows("headerentryentity", 3).clickItem("deleteheaderentry");
        card.selectEntryRows("headerentryentity", 1).clickItem("deleteheaderentry");
        card.setValue("cosmicver", "5.0").clickItem("bar_save");
        // Each bad number and each bad version is reported twice, once on entry and once on save;
        // the preset access_token header blocks saving, deleting the added row 3 works, and
        // deleting preset row 1 is refused.
        assertEquals(List.of("API编码不能包含中文，请重新输入。", "API编码不能包含中文，请重新输入。", "编码不能包含空格，请重新输入。",
                "编码不能包含空格，请重新输入。", "请求参数->请求头部\\r \\n参数名称:access_token已由系统预置，请手动移除。", "系统预置项，不能删除。",
                "适用版本号格式错误, 正确格式参考: 5.0.002。", "适用版本号格式错误, 正确格式参考: 5.0.002。"), card.messages("error"));
        // No save went through, so the key is still 0.
        assertEquals(0L, card.data().getPkValue());
        card.setValue("cosmicver", "5.0.002").clickItem("bar_save");
        assertEquals(List.of("save成功。"), card.messages("success"));
        // The preset headers survive, so the saved card holds three header rows.
        assertEquals(3, card.model().getEntryRowCount("headerentryentity"));
    }

    @Test
    void pickerRefusesEmptyPicksAndAsksForMissingParents() {
        FormHost card = newCard("card_pick").setValue("operation", "save");
        card.clickItem("api_addformobj");
        FormHost picker = card.child();
        // Confirming with nothing checked throws instead of closing the picker.
        assertEquals("请至少选择一行。", assertThrows(KDBizException.class, () -> picker.click("btn_ok")).getMessage());
        picker.search("searchap", "none").search("searchap", "goods");
        // Node ids chain entity, property and @REF markers; after switching to the entries node,
        // the goods search highlights grid row 3 with the background colour checked below.
        picker.clickNode("treeviewap", "demo_bill.entryentity@REF@Entries").search("searchap", "goods");
        assertEquals(Map.of(3, "#eff3fd"), ((EntryGrid) picker.control("entryentity")).getRowBackcolors());
        picker.checkRows("entryentity", 3, 3).click("btn_ok");
        // Checking an entry field without its parent entry asks for confirmation; No leaves the
        // picker open, and Yes still adds nothing but reports an error on the card.
        assertEquals("上级属性 [entryentity]  未选择，是否继续？", picker.confirmMessage());
        picker.answer(MessageBoxResult.No);
        assertFalse(picker.view().isClosed());
        picker.click("btn_ok").answer(MessageBoxResult.Yes);
        assertEquals(List.of("未找到符合条件的数据!", "未找到符合条件的数据!"), picker.messages("tip"));
        assertEquals(List.of("请先添加上级属性 entryentity。"), card.messages("error"));
        assertEquals(0, card.model().getEntryRowCount("bodyentryentity"));
        card.clickItem("api_addformobj");
        // Cancel discards the checked rows, so the body stays empty.
        card.child().checkRows("entryentity", 1, 1).click("btn_cancel");
        assertEquals(0, card.model().getEntryRowCount("bodyentryentity"));

        // 单选：条件字段只取一行，不能是分录
        card.setValue("operation", "query").clickItem("addqueryfilter").clickCell("filter_entity", "filter_column", 0, false);
        FormHost single = card.child();
        single.click("btn_ok");
        // In single-select mode, confirming without a clicked row gives one tip.
        assertEquals(List.of("请选择一行。"), single.messages("tip"));
        single.clickNode("treeviewap", "demo_bill.entryentity@REF@Entries").clickRow("entryentity", 0, false).click("btn_ok");
        // Index 1, because the card still holds the earlier parent-property error at index 0.
        assertEquals("只能选择引用或分录的属性字段。", card.messages("error").get(1));
        card.clickCell("filter_entity", "filter_column", 0, false);
        card.child().clickRow("entryentity", 1, false).click("btn_ok");
        assertEquals(List.of("billno"), ScreenFixture.column(card, "filter_entity", "filter_column"));
    }

    @Test
    void parameterEditsFollowTheirTypesAndKeys() {
        FormHost card = newCard("card_param");
        card.clickItem("api_addformobj");
        card.child().checkRows("entryentity", 1, 1).checkRows("entryentity", 4, 1, 4).click("btn_ok");
        card.setValue("example", "abc", 0);
        // An example that does not fit row 0's type is cleared to an empty string; switching the
        // type to Integer resets it to 0.
        assertEquals("", card.value("example", 0));
        card.setValue("paramtype", "Integer", 0);
        assertEquals("0", card.value("example", 0));
        card.setValue("must", "0", 1).setValue("param_default_value", "\"B-1\"", 1).setValue("must", "1", 1);
        // Turning must back to 1 clears the default value that was set while the row was optional.
        assertEquals("", card.value("param_default_value", 1));
        // Saving with row 0 optional and no default is refused, and the message counts rows from
        // 1.
        card.setValue("must", "0", 0).clickItem("bar_save");
        card.setValue("filter_compare", "LIKE", 0);
        // LIKE is not allowed for the amount filter, so the comparison is cleared.
        assertEquals("", card.value("filter_compare", 0));
        // subList(0, 3) takes the first three messages in the order they were raised, across all
        // message types.
        assertEquals(List.of("示例数据格式错误, 正确格式为: 0", "请求体序号 1 当【默认值】为空时，参数必须为必填。",
                "条件字段 amount 不支持比较方式 “包含“"), card.messages().subList(0, 3));

        // GET 只能查询，请求参数清空；路径变量加在地址后
        card.setValue("httpmethod", "0");
        // Method 0 clears the body rows, renames the body tab to query parameters and hides
        // flexpanelap2.
        assertEquals(0, card.model().getEntryRowCount("bodyentryentity"));
        assertEquals("Query参数", ((TabPage) card.control("bodytab")).getText().getLocaleValue());
        assertFalse(card.isVisible("flexpanelap2"));
        card.clickItem("api_addformobj");
        card.child().checkRows("entryentity", 1, 1).click("btn_ok");
        card.setValue("ispathvariable", true, 0);
        // Marking billno as a path variable appends {billno} to the address.
        assertEquals("/v2/isv/demo_app/demo_bill/card_param/{billno}", card.value("urlformat"));

        // 分录不能作为候选键
        card.setValue("httpmethod", "1").setValue("operation", "save").clickItem("api_addformobj");
        card.child().clickNode("treeviewap", "demo_bill.entryentity@REF@Entries").checkRows("entryentity", 0, 0)
                .checkRows("entryentity", 3, 0, 3).click("btn_ok");
        card.setValue("is_unique_key", true, 0);
        // is_unique_key on the entry row is set back to false, and the latest tip explains why.
        assertFalse(card.model().getEntryRowEntity("bodyentryentity", 0).getBoolean("is_unique_key"));
        assertEquals("属性 entryentity 不能作为候选键。", card.messages("tip").get(card.messages("tip").size() - 1));
    }

    @Test
    void pickerExpandsBaseDataOfBaseData() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("openapi_entity_property");
        parameter.setCustomParam("entityId", "bos_bizobject");
        parameter.setCustomParam("$type", "bodyentryentity");
        // entityId chooses the object whose properties are shown, and $type names the card grid
        // the picker fills.
        FormHost picker = FormHost.open(parameter);
        TreeView tree = picker.control("treeviewap");
        // Expanding bizappid loads the next reference level, adding a node whose id extends the
        // path with one more @REF.
        picker.expandNode("treeviewap", "bos_bizobject.bizappid@REF@REF");
        assertEquals(List.of("bos_bizobject@REF", "bos_bizobject.bizappid@REF@REF", "bos_bizobject.bizappid.bizcloud@REF@REF@REF"),
                tree.getNodes().stream().map(TreeNode::getId).toList());
        picker.clickNode("treeviewap", "bos_bizobject.bizappid.bizcloud@REF@REF@REF");
        // full_number is the dotted path from the root object, so properties two references deep
        // start with bizappid.bizcloud.
        assertEquals(List.of("bizappid.bizcloud.id", "bizappid.bizcloud.number", "bizappid.bizcloud.name", "bizappid.bizcloud.sequence"),
                ScreenFixture.column(picker, "entryentity", "full_number"));
        // 多级基础资料的属性属于第一层，不问上级
        picker.checkRows("entryentity", 1, 1).click("btn_ok");
        assertTrue(picker.view().isClosed());
    }
}
