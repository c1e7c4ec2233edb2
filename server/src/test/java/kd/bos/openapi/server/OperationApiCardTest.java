/*
 * Drives the openapi_apilist card through FormHost as a user would, then checks the API it defines
 * over HTTP. start builds and publishes one save-operation API for demo_bill via saveCard and
 * keeps the card and its primary key in static fields. The first test reuses that card, while the
 * other two reopen the same API by apiId, so all three depend on that single definition. The tests
 * cover calling, forbidding and republishing the API, WSDL export once the WebService names are
 * set, and the test-API dialog with its token failures and protocol switching.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 操作API卡片（openapi_apilist）经表单宿主定义、保存、发布、禁用接口，导出WSDL，以测试表单调用；接口经http应答
 */
class OperationApiCardTest {

    /**
     * Expected urlformat of the saved card, checked against what the card derives and used as the
     * call path.
     */
    private static final String URL = "/v2/isv/demo_app/demo_bill/card_save";
    /**
     * Shared card: the first test forbids and then republishes through it, so it ends published
     * again.
     */
    private static FormHost card;
    private static Object apiId;

    @BeforeAll
    static void start() throws Exception {
        // Form-side requests go to this base URL; the third test briefly points it at a closed
        // port and restores it.
        System.setProperty("domain.contextUrl", TestServer.url(""));
        GatewayFilter.bind(null, null);
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setGlobalSessionId(ApiFixture.accessToken());
        card = saveCard();
        // Primary key kept so later tests can reopen the same saved API.
        apiId = card.data().getPkValue();
    }

    /**
     * 新增保存操作的接口：选应用、业务对象，以属性选择收集单据编号、名称、客户编码、分录与商品，单据编号与商品为候选键，保存并发布
     */
    private static FormHost saveCard() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("openapi_apilist");
        parameter.setStatus(OperationStatus.ADDNEW);
        // apiservicetype "0", the same value OperationApiTest stores on the operation definitions
        // it builds.
        parameter.setCustomParam("apiservicetype", "0");
        FormHost card = FormHost.open(parameter);
        card.pickF7("appid", "2001");
        card.pickF7("bizobject", "demo_bill");
        card.setValue("number", "card_save").setValue("name", "card save").setValue("operation", "save");
        // Opens the property picker as the card's child form.
        card.clickItem("api_addformobj");
        FormHost picker = card.child();
        picker.checkRows("entryentity", 1, 1).checkRows("entryentity", 2, 1, 2);
        picker.clickNode("treeviewap", "demo_bill.customer@REF@REF").checkRows("entryentity", 1, 1);
        picker.clickNode("treeviewap", "demo_bill.entryentity@REF@Entries").checkRows("entryentity", 0, 0).checkRows("entryentity", 3, 0, 3);
        // The parameter rows indexed below exist on the card only after the picker is confirmed.
        picker.click("btn_ok");
        // 参数按属性全名排列：billno, customer.number, entryentity, entryentity.goods, name
        card.setValue("is_unique_key", true, 0).setValue("is_unique_key", true, 3);
        // Examples are JSON literals, hence the quotes; "CARD-T" shows up later in the test form's
        // example request.
        card.setValue("example", "\"CARD-T\"", 0).setValue("example", "\"C001\"", 1).setValue("example", "\"g1\"", 3);
        // Publishing follows saving; afterwards status is "B", which the first test checks.
        card.clickItem("bar_save").clickItem("bar_publish");
        return card;
    }

    @Test
    void savedAndPublishedApiAnswersUntilForbidden() throws Exception {
        assertEquals(URL, card.value("urlformat"));
        assertEquals("B", card.value("status"));
        // customer_number is the flat request name for customer.number, as the saved customer C001
        // confirms below.
        String body = "{\"data\":{\"billno\":\"CARD-1\",\"name\":\"n\",\"customer_number\":\"C001\",\"entryentity\":[{\"goods\":\"g1\"}]}}";
        HttpResponse<String> response = ApiFixture.call("POST", URL, body, "Content-Type", "application/json");
        assertEquals(200, response.statusCode(), response.body());
        // The bill is found by billno, then loaded in full so its reference and entry rows can be
        // read.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("demo_bill", "id",
                new QFilter("billno", "=", "CARD-1").toArray()).get("id"), "demo_bill");
        assertEquals("C001", bill.getDynamicObject("customer").getString("number"));
        assertEquals("g1", bill.getDynamicObjectCollection("entryentity").get(0).getString("goods"));

        // Forbidding takes the URL out of service at once; republishing restores it.
        card.clickItem("forbidden");
        assertEquals(List.of("D", "0"), List.of(card.value("status"), card.value("enable")));
        assertEquals(404, ApiFixture.call("POST", URL, body, "Content-Type", "application/json").statusCode());
        card.clickItem("bar_publish");
        // With CARD-2 the call creates a second bill instead of matching CARD-1 through the billno
        // candidate key.
        assertEquals(200, ApiFixture.call("POST", URL, body.replace("CARD-1", "CARD-2"), "Content-Type", "application/json").statusCode());
    }

    @Test
    void wsdlExportNeedsTheWebServiceNames() throws Exception {
        FormHost edit = FormHost.open("openapi_apilist", apiId);
        edit.clickItem("bar_genwsdl");
        // All three missing settings come back in one message, not one per click.
        assertEquals(List.of("请配置命名空间。请配置输入参数。请配置输出参数。"), edit.messages("error"));
        edit.setValue("namespace", "http://demo.example/ws").setValue("wsinputparam", "bill").setValue("wsoutputparam", "result");
        // 已发布的接口保存前须确认
        edit.clickItem("bar_save");
        assertEquals("更改接口信息可能会影响已发布或维护中的接口调用，请确认是否要修改？", edit.confirmMessage());
        // Yes completes the pending save; genwsdl then opens the generated file, whose URI is the
        // view's first opened URL.
        edit.answer(MessageBoxResult.Yes).clickItem("bar_genwsdl");
        List<String> urls = ((FormView) edit.view()).getOpenedUrls();
        // The opened URL is a file URI, so the WSDL is read straight from disk.
        String wsdl = Files.readString(Path.of(URI.create(urls.get(0))));
        assertTrue(wsdl.contains("http://demo.example/ws") && wsdl.contains("card_save"), wsdl);
    }

    @Test
    void testFormSendsTheExampleRequestWithAToken() throws Exception {
        // testapi first asks to create openapi_unittest; opened leaves that question pending while
        // a second card answers it.
        FormHost opened = FormHost.open("openapi_apilist", apiId);
        opened.clickItem("testapi");
        assertEquals("API测试请求创建第三方应用（openapi_unittest）", opened.confirmMessage());
        // 两处同时确认创建：后确认的不再换掉测试应用的令牌；取令牌的请求失败时提示失败原因
        FormHost twice = FormHost.open("openapi_apilist", apiId);
        // twice answers Yes first, so it creates the test app.
        twice.clickItem("testapi").answer(MessageBoxResult.Yes);
        int closedPort;
        // Binds an ephemeral port and closes it at once, leaving a local port with no listener, so
        // the token request made by send fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("domain.contextUrl", "http://localhost:" + closedPort);
        twice.child().click("send");
        // Restored right after the failed send and before the assertion, so later sends reach the
        // test server.
        System.setProperty("domain.contextUrl", TestServer.url(""));
        assertTrue(twice.child().messages().get(0).startsWith("调用失败 - 未经授权的访问"), twice.child().messages().toString());
        // opened answers only now, after the app exists; its later successful send shows the token
        // still works.
        opened.answer(MessageBoxResult.Yes);
        FormHost test = opened.child();
        // The test form's URL is the server base plus /kapi and the API's urlformat.
        assertEquals(TestServer.url("/kapi" + URL), test.value("url_text"));
        String json = ((CodeEdit) test.control("jsoncode")).getText();
        assertTrue(json.contains("\"CARD-T\""), json);

        // 当前用户不能登录时没有令牌：提示启用测试应用
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "nologin");
        user.set("phone", "13900000009");
        // enable 0 makes this user unable to log in, so send has no token while it is current.
        user.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{user});
        RequestContext.get().setCurrUserId(user.getLong("id"));
        test.click("send");
        // User 1 is restored before the assertion, so later steps run as user 1.
        RequestContext.get().setCurrUserId(1L);
        // The expected text holds literal backslash-r and backslash-n characters, not line breaks,
        // and ends with details null.
        assertEquals(List.of("调用失败 - 未经授权的访问，请启用第三方应用“openapi_unittest”。\\r \\n详细信息：null。"), test.messages());

        test.click("send");
        // messages() accumulates: index 0 is the earlier failure, so the success notice sits at
        // index 1.
        assertEquals("调用成功。", test.messages().get(1));
        assertTrue(((CodeEdit) test.control("jsonresult")).getText().contains("\"successCount\":1"));
        String message = ((CodeEdit) test.control("jsonmessage")).getText();
        // The message pane ends with a hexadecimal traceId.
        assertTrue(message.matches("(?s).*traceId:[0-9a-f]+"), message);

        test.setValue("protocol", "xml");
        assertTrue(((CodeEdit) test.control("jsoncode")).getText().contains("<billno>CARD-T</billno>"));
        // For soap1_1 the example box holds a notice instead of a body, and send is disabled.
        test.setValue("protocol", "soap1_1");
        assertEquals("若要使用soap报文，请填写webService信息的输入参数名。", ((CodeEdit) test.control("jsoncode")).getText());
        assertFalse(test.isEnabled("send"));
        test.setValue("protocol", "json");
        assertTrue(test.isEnabled("send"));
        // 生产环境中切换协议也不能发送
        System.setProperty("env.type", "prod");
        try {
            test.setValue("protocol", "xml");
            assertFalse(test.isEnabled("send"));
        } finally {
            System.clearProperty("env.type");
        }
        // 再次测试时测试应用已有，不再询问
        FormHost again = FormHost.open("openapi_apilist", apiId);
        again.clickItem("testapi");
        // null means no question was asked this time.
        assertEquals(null, again.confirmMessage());
    }
}
