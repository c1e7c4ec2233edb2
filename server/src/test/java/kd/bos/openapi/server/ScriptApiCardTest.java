/*
 * Drives the custom servlet API card and the script API card through FormHost as a user would.
 * Each test opens a new card under application 2001 with a service type, fills fields and entry
 * rows, saves the card, and where it matters calls the saved API over HTTP through ApiFixture.
 * Field changes are validated: a bad value is cleared and a tip or error is posted, and the tests
 * read these back by kind. Publishing and forbidding a saved card change its status and whether
 * its URL is served.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自定义Servlet API卡片（openapi_customservlet）与脚本API卡片（openapi_scriptapi）
 */
class ScriptApiCardTest {

    /** 应用的自定义Servlet */
    public static class HiServlet implements ICustomApiServlet {
        /**
         * Holds the body of the last request; doAction sets it before getOutputParameter builds
         * the reply from it.
         */
        private String input;

        @Override
        public void doAction(HttpServletRequest request, HttpServletResponse response) {
            try {
                // The body must be read before the reply is written, because the reply is "hi "
                // plus the body; a body of "there" gives "hi there".
                input = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                response.getWriter().write(getOutputParameter());
            } catch (IOException e) {
                // The IOException is wrapped in an unchecked exception because doAction declares
                // no checked exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getInputParameter() {
            return input;
        }

        @Override
        public String getOutputParameter() {
            return "hi " + input;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.url("");
        GatewayFilter.bind(null, null);
    }

    /** 如API列表在应用下按服务类型新建 */
    private static FormHost openNew(String formId, String serviceType) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        // apiservicetype chooses the kind of card: these tests pass "4" for a servlet card and "3"
        // for a script card.
        p.setCustomParam("apiservicetype", serviceType);
        p.setCustomParam("appid", 2001L);
        return FormHost.open(p);
    }

    private static HttpResponse<String> post(String url, String body) throws Exception {
        return ApiFixture.call("POST", url, body, "Content-Type", "application/json");
    }

    @Test
    void servletApiChecksItsUrlAndExamplesThenAnswers() throws Exception {
        FormHost card = openNew("openapi_customservlet", "4");
        // A new servlet card starts with only the /v2/isv/ prefix as its URL.
        assertEquals("/v2/isv/", card.value("urlformat"));
        card.pickF7("appid", 2001L);
        card.setValue("number", "card_servlet").setValue("classname", HiServlet.class.getName());
        card.operate("newbodyentry");
        card.setValue("paramname", "n", 0).setValue("paramtype", "Integer", 0);
        // Choosing Integer fills the example with 0; the string "abc" is then refused, cleared,
        // and reported with 0 as the correct format.
        assertEquals("0", card.value("example", 0));
        card.setValue("example", "\"abc\"", 0);
        assertEquals("", card.value("example", 0));
        assertEquals(List.of("示例数据格式错误, 正确格式为: 0"), card.messages("tip"));
        card.setValue("urlformat", "/v2/card_servlet").clickItem("bar_save");
        // Saving fails while the URL lacks a developer segment after /v2/, and succeeds once the
        // URL is /v2/isv/card_servlet.
        assertEquals(List.of("请求地址必须以/v2/{开发商标识}/开头，请重新输入。"), card.messages("error"));
        card.setValue("urlformat", "/v2/isv/card_servlet").clickItem("bar_save");
        assertEquals(1, card.messages("success").size());

        // Servlet APIs are served only while isallowservletapi is true; the finally block turns it
        // off again so later tests see it unset.
        ApiFixture.setSysParameter("isallowservletapi", "true");
        try {
            assertEquals("hi there", post("/v2/isv/card_servlet", "there").body());
        } finally {
            ApiFixture.setSysParameter("isallowservletapi", "false");
        }
    }

    @Test
    void newScriptApiWithSnippetsAndParametersAnswersOverHttp() throws Exception {
        FormHost card = openNew("openapi_scriptapi", "3");
        assertEquals("/v2/isv/demo_app/{servicename}", card.value("urlformat"));
        card.setValue("number", "card_script").setValue("name", "求和");
        // Setting number fills the {servicename} placeholder in the URL with card_script.
        assertEquals("/v2/isv/demo_app/card_script", card.value("urlformat"));
        CodeEdit editor = card.control("pre_script_code");
        // Each snippet leaf inserts code into the editor; the combined text starts with a
        // parameter comment and ends with a return of success and data.
        card.clickNode("pretreeview", "leaf_9101").clickNode("pretreeview", "leaf_9103");
        assertTrue(editor.getText().startsWith("// 请求参数") && editor.getText().endsWith("\nreturn {success: true, data: res};"), editor.getText());
        // Replaces the snippets with a script that uses the two Integer body parameters added
        // below, so posting a=1 and b=2 must return sum 3.
        editor.setText("return {sum: a + b};");
        for (String name : List.of("a", "b")) {
            card.operate("newbodyentry");
            // New rows are appended at the end, so the row just added has index count minus one.
            int row = card.model().getEntryRowCount("bodyentryentity") - 1;
            card.setValue("paramname", name, row).setValue("paramtype", "Integer", row);
        }
        card.clickItem("bar_save");
        // Saving copies the editor text into prescript_tag, and reopening the card loads it back
        // into the editor.
        assertEquals("return {sum: a + b};", card.value("prescript_tag"));
        HttpResponse<String> response = post("/v2/isv/demo_app/card_script", "{\"a\":1,\"b\":2}");
        assertEquals(3, TestServer.json(response).getJSONObject("data").getIntValue("sum"), response.body());

        FormHost saved = FormHost.open("openapi_scriptapi", card.data().getPkValue());
        assertEquals("return {sum: a + b};", ((CodeEdit) saved.control("pre_script_code")).getText());
        // Once the card is saved, its number can no longer be edited.
        assertFalse(saved.isEnabled("number"));
        saved.operate("publish");
        // publish sets status B and forbidden sets D; after that the URL answers 404.
        assertEquals("B", saved.value("status"));
        saved.operate("forbidden");
        assertEquals("D", saved.value("status"));
        assertEquals(404, post("/v2/isv/demo_app/card_script", "{\"a\":1,\"b\":2}").statusCode());
    }

    @Test
    void scriptParameterRulesChildRowsPathVariablesAndJsonImport() {
        FormHost card = openNew("openapi_scriptapi", "3");
        card.setValue("number", "card_rules");
        card.operate("newbodyentry");
        // "1a" starts with a digit and is refused; the row then gets a valid name, an Integer type
        // and an example that does not match that type.
        card.setValue("paramname", "1a", 0);
        card.setValue("paramname", "id", 0).setValue("paramtype", "Integer", 0).setValue("example", "\"x\"", 0);
        card.operate("newbodyentry");
        // A second row named id duplicates row 1, so the name is cleared.
        card.setValue("paramname", "id", 1);
        assertEquals("", card.value("paramname", 1));
        // Adding a child under a non-Struct row is refused; the three tips appear in the order of
        // the three failures above.
        card.selectEntryRows("bodyentryentity", 0).clickItem("addchildentry");
        assertEquals(List.of("“1a”不符合规则（不能以数字开头，只能包含字母、数字、下划线）。"), card.messages("error"));
        assertEquals(List.of("示例数据格式错误, 正确格式为: 0", "重复参数名称 行号:1,请修改。", "参数类型必须为‘Struct’"), card.messages("tip"));

        // Marking id as a path variable appends {id} to the URL.
        card.setValue("ispathvariable", true, 0);
        assertEquals("/v2/isv/demo_app/card_rules/{id}", card.value("urlformat"));
        card.setValue("paramname", "user", 1).setValue("paramtype", "Struct", 1);
        card.setValue("ispathvariable", true, 1);
        // A Struct parameter cannot be a path variable, so its flag stays false.
        assertEquals(false, card.value("ispathvariable", 1));
        card.selectEntryRows("bodyentryentity", 1).clickItem("addchildentry");
        DynamicObject child = card.model().getEntryRowEntity("bodyentryentity", 2);
        // The child goes in at index 2, under row 1: pid holds row 1's key and body_level is "2".
        assertEquals(List.of(card.model().getEntryRowEntity("bodyentryentity", 1).getPkValue(), "2"), List.of(child.get("pid"), child.getString("body_level")));

        card.clickItem("jsonimport_resp");
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("user", Map.of("age", 3));
        json.put("tags", List.of("a", "b"));
        json.put("ok", "true");
        // Closing the import dialog with this map builds the response rows. The nested user
        // becomes a level-1 Struct with a level-2 Integer row, age. The list tags becomes one
        // String row marked multi-valued. The string "true" is typed Boolean.
        card.child().closeWith(json);
        assertEquals(List.of("user", "age", "tags", "ok"), ApiFixture.column(card, "respentryentity", "respparamname"));
        assertEquals(List.of("Struct", "Integer", "String", "Boolean"), ApiFixture.column(card, "respentryentity", "respparamtype"));
        assertEquals(List.of("1", "2", "1", "1"), ApiFixture.column(card, "respentryentity", "resp_level"));
        assertEquals(List.of(false, false, true, false), card.model().getEntryEntity("respentryentity").stream()
                .map(r -> r.getBoolean("is_resp_mul_value")).collect(Collectors.toList()));
        card.clickItem("resppreview");
        // Preview passes the rows to the child form as sample JSON in the preData parameter, where
        // user.age is 3.
        assertEquals(3, JSON.parseObject((String) card.child().view().getFormShowParameter().getCustomParam("preData"))
                .getJSONObject("user").getIntValue("age"));

        // Switching to GET (httpmethod "0") clears the body rows and hides the add-child button.
        card.setValue("httpmethod", "0");
        assertEquals(0, card.model().getEntryRowCount("bodyentryentity"));
        assertFalse(card.isVisible("addchildentry"));
        card.clickItem("jsonimport_body");
        card.child().closeWith(json);
        // Importing nested JSON into a GET body is refused; that refusal is the second error in
        // the list, hence subList(1, 2).
        assertEquals(List.of("GET请求不允许有子行。"), card.messages("error").subList(1, 2));
    }

    @Test
    void referencedApisTakeAliasesAndACycleIsRefused() {
        // Registers an operation API at this URL so it can be picked as a referenced resource.
        DynamicObject operation = ApiFixture.saveApi("card/op", "/v2/isv/demo_app/card_op", "0", "1");
        FormHost card = openNew("openapi_scriptapi", "3");
        card.setValue("number", "card_ref_a").setValue("httpmethod", "1");
        CodeEdit editor = card.control("pre_script_code");
        editor.setText("return 1;");
        card.operate("newresentry");
        assertTrue(card.pickF7("res_ref", 0, new Object[]{operation.getPkValue()}));
        // Picking the operation fills the alias with card_op.
        assertEquals("card_op", card.value("res_alias", 0));
        card.operate("newresentry");
        // "1x" is refused because it starts with a digit, and card_op is cleared because it
        // repeats row 1's alias.
        card.setValue("res_alias", "1x", 1);
        card.setValue("res_alias", "card_op", 1);
        assertEquals("", card.value("res_alias", 1));
        assertEquals(List.of("“别名”不符合规则（不能已数字开头，只能包含字母、数字、下划线）。"), card.messages("error"));
        assertEquals(List.of("重复别名 行号:1,请修改。"), card.messages("tip"));
        // The invalid row is deleted before saving, so card A stores exactly one reference.
        card.selectEntryRows("resourceentity", 1).clickItem("deleteresentry");
        card.clickItem("bar_save");
        Object a = card.data().getPkValue();

        // Card B is saved directly, with a reference to A under the alias a.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("openapi_scriptapi");
        b.set("number", "card_ref_b");
        b.set("urlformat", "/v2/isv/demo_app/card_ref_b");
        b.set("prescript_tag", "return 2;");
        DynamicObject ref = b.getDynamicObjectCollection("resourceentity").addNew();
        ref.set("res_ref_id", a);
        ref.set("res_alias", "a");
        SaveServiceHelper.save(new DynamicObject[]{b});
        // B already references A, so the picker refuses B as a resource of A.
        assertFalse(card.pickF7("res_ref", 0, new Object[]{b.getPkValue()}));

        card.operate("newresentry");
        // Setting the value directly goes around that picker check; saving then reports a cyclic
        // reference, and A in storage still has only one resource row.
        card.setValue("res_ref", b.getPkValue(), 1);
        card.clickItem("bar_save");
        assertTrue(card.messages("error").get(card.messages("error").size() - 1).startsWith("资源存在循环引用："), card.messages("error").toString());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(a, "openapi_scriptapi").getDynamicObjectCollection("resourceentity").size());
    }
}
