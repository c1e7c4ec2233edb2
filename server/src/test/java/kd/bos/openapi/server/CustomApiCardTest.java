/*
 * Drives the custom API card through a form host. Picking a class and a method on the card fills
 * in the number, URL, body parameters, headers and WSDL names, and the saved definition is then
 * called over HTTP with the fixture's access token. The tests also cover field and save checks,
 * reload from the class, copying, extension plugins, WSDL export, and the preview, callback and
 * test forms. Each test opens a new card with openNew, which passes the service type the way the
 * API list does; every test uses type 2.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自定义API卡片（openapi_customapi）：由类与方法生成接口定义，保存后经http调用
 */
class CustomApiCardTest {

    /** 应用的自定义API类 */
    public static class CardApi {
        /**
         * The method the card reflects: a is required and b optional, which the card shows as must
         * 1 and 0. A null b counts as 0, so a=1, b=2 answers sum 3.
         */
        public CustomApiResult<Map<String, Object>> cardSum(@ApiParam(value = "a", required = true) Integer a,
                                                            @ApiParam(value = "b") Integer b) {
            return CustomApiResult.success(Collections.singletonMap("sum", a + (b == null ? 0 : b)));
        }

        /**
         * Second public method; it appears before cardSum in the method combo.
         */
        public String cardEcho(@ApiParam(value = "text") String text) {
            return text;
        }
    }

    /** 扩展插件：改写返回的数据 */
    public static class UpperPlugin implements ApiSerializerPlugin {
        @Override
        public Object serializer(Object data) {
            // Upper-cases the string form of the data; this is the plugin that passes the
            // interface check.
            return String.valueOf(data).toUpperCase();
        }
    }

    /** 没有公共方法的类 */
    public static class NoMethods {
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.url("");
        GatewayFilter.bind(null, null);
    }

    /** 如API列表按服务类型新建 */
    static FormHost openNew(String formId, String serviceType) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        // The service type arrives as a custom parameter, as when the API list creates a card of a
        // given type.
        p.setCustomParam("apiservicetype", serviceType);
        return FormHost.open(p);
    }

    @Test
    void newCustomApiFromItsClassAnswersOverHttp() throws Exception {
        FormHost card = openNew("openapi_customapi", "2");
        // Until an app is picked, the URL keeps the {appId} placeholder. Picking app 2001 fills in
        // demo_app, and choosing the method later fills in {servicename}.
        assertEquals("/v2/isv/{appId}/{servicename}", card.value("urlformat"));
        card.pickF7("appid", 2001L);
        assertEquals("/v2/isv/demo_app/{servicename}", card.value("urlformat"));
        card.setValue("classname", CardApi.class.getName());
        List<ComboItem> methods = ((ComboEdit) card.control("methodname")).getComboItems();
        assertEquals(List.of("cardEcho", "cardSum"), methods.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        card.setValue("methodname", "cardSum");
        assertEquals("cardSum", card.value("number"));
        assertEquals("/v2/isv/demo_app/cardSum", card.value("urlformat"));
        // Body entries come from the @ApiParam annotations in declaration order.
        assertEquals(List.of("a", "b"), ApiFixture.column(card, "bodyentryentity", "paramname"));
        assertEquals(List.of("1", "0"), ApiFixture.column(card, "bodyentryentity", "must"));
        // The WSDL names are the method name and the method name plus Response.
        assertEquals(List.of("cardSum", "cardSumResponse"), List.of(card.value("wsinputparam"), card.value("wsoutputparam")));
        card.clickItem("bar_save");
        assertEquals(List.of(), card.messages("error"));

        HttpResponse<String> response = ApiFixture.call("POST", "/v2/isv/demo_app/cardSum", "{\"a\":1,\"b\":2}", "Content-Type", "application/json");
        assertEquals(3, TestServer.json(response).getJSONObject("data").getIntValue("sum"), response.body());

        // publish sets status B. forbidden sets status D and enable 0, after which the URL answers
        // 404 and testing is refused without a confirm box.
        card.operate("publish");
        assertEquals("B", card.value("status"));
        card.operate("forbidden");
        assertEquals(List.of("D", "0"), List.of(card.value("status"), card.value("enable")));
        assertEquals(404, ApiFixture.call("POST", "/v2/isv/demo_app/cardSum", "{\"a\":1}", "Content-Type", "application/json").statusCode());
        card.clickItem("testapi");
        assertEquals(List.of("禁用状态无法测试。"), card.messages("tip"));
        assertNull(card.confirmMessage());
    }

    @Test
    void fieldChecksSaveRulesAndReload() {
        FormHost card = openNew("openapi_customapi", "2");
        card.setValue("classname", CardApi.class.getName());
        card.pickF7("appid", 2001L);
        card.setValue("classname", NoMethods.class.getName());
        // Setting the method-less class between two valid ones raises the empty-method tip before
        // a real method is chosen.
        card.setValue("classname", CardApi.class.getName()).setValue("methodname", "cardEcho");
        // 5.0 lacks the third part, so saving fails the version format check until 5.0.002 is
        // entered.
        card.setValue("cosmicver", "5.0");
        card.operate("newheaderentry");
        // Row 3 is the newly added header row; a name already present in rows 0 to 2 is refused
        // and the cell is cleared.
        card.setValue("headername", "Content-Type", 3);
        assertEquals("", card.value("headername", 3));
        card.setValue("headername", "access_token", 3);
        // The tips pile up in order: no app when the class was first set, the empty class, the
        // duplicate header, and testing an API that is not saved.
        card.clickItem("testapi");
        assertEquals(List.of("请选择所属应用。", NoMethods.class.getName() + " 的方法为空。", "Content-Type 参数已存在", "请先保存API。"),
                card.messages("tip"));
        assertNull(card.confirmMessage());

        card.clickItem("bar_save");
        // Row 0 is a system preset and cannot be deleted. Row 3 holds access_token, which blocks
        // saving while present; once it is removed, the headers end as the three presets.
        card.selectEntryRows("headerentryentity", 0).clickItem("deleteheaderentry");
        card.selectEntryRows("headerentryentity", 3).clickItem("deleteheaderentry").clickItem("bar_save");
        String version = "适用版本号格式错误, 正确格式参考: 5.0.002。";
        assertEquals(List.of(version, "请求参数->请求头部\\r \\n参数名称:access_token已由系统预置，请手动移除。", "系统预置项，不能删除。", version),
                card.messages("error"));
        card.setValue("cosmicver", "5.0.002").clickItem("bar_save");
        Object pk = card.data().getPkValue();
        assertEquals(List.of("Content-Type", "accesstoken", "Idempotency-Key"), ApiFixture.column(card, "headerentryentity", "headername"));

        FormHost saved = FormHost.open("openapi_customapi", pk);
        // Reload asks for confirmation; answering Yes rebuilds the body entries from the method,
        // so cardEcho yields only text.
        saved.clickItem("sync").answer(MessageBoxResult.Yes);
        assertEquals(List.of("重载成功。"), saved.messages("success"));
        assertEquals(List.of("text"), ApiFixture.column(saved, "bodyentryentity", "paramname"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, "openapi_customapi");
        // Once the stored number differs from the method, reload is refused with an error and no
        // confirm box.
        stored.set("number", "oldEcho");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        FormHost renamed = FormHost.open("openapi_customapi", pk);
        renamed.clickItem("sync");
        assertEquals(List.of("插件中的API编码、请求地址已变更，不允许重载方法信息。"), renamed.messages("error"));
        assertNull(renamed.confirmMessage());
    }

    @Test
    void headersAndErrorCodesOfTheMethodKeepTheirPlacesAndAreNotCopiedTwice() {
        FormHost card = openNew("openapi_customapi", "2");
        card.pickF7("appid", 2001L);
        card.setValue("classname", CardApi.class.getName());
        CustomApiInfo info = CustomApiUtil.getCustomApiInfo("demo_app", CardApi.class.getName(), "cardEcho");
        CustomApiHeader header = new CustomApiHeader();
        header.setName("X-Tenant");
        header.setDesc("租户");
        header.setExample("t1");
        CustomApiErrorCode error = new CustomApiErrorCode();
        error.setCode("E01");
        error.setDesc("失败");
        info.setHeaders(List.of(header));
        info.setErrorCodes(List.of(error));
        // Puts API info carrying one header and one error code into the page cache under the class
        // name and method name, so choosing the method picks up both.
        card.view().getPageCache().put(CardApi.class.getName() + "_cardEcho", JSON.toJSONString(info));
        card.setValue("methodname", "cardEcho");
        // The extra header lands in row 3, after the three presets, with its example as value and
        // its desc as description.
        assertEquals(List.of("t1", "租户"), List.of(card.value("headervalue", 3), card.value("headerdes", 3)));

        // The copy holds each header and error code once and has no primary key yet (0).
        card.clickItem("bar_copy");
        assertEquals(List.of("Content-Type", "accesstoken", "Idempotency-Key", "X-Tenant"), ApiFixture.column(card, "headerentryentity", "headername"));
        assertEquals(List.of("E01"), ApiFixture.column(card, "errorcodeentity", "errorcode"));
        assertEquals(0L, card.data().getPkValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportsWsdlAndRegistersExtensionPlugins() throws Exception {
        // Points the context URL at the test server and uses the fixture token as the session id
        // for the later export step.
        System.setProperty("domain.contextUrl", TestServer.url(""));
        RequestContext.get().setGlobalSessionId(ApiFixture.accessToken());
        FormHost card = openNew("openapi_customapi", "2");
        card.pickF7("appid", 2001L);
        card.setValue("classname", CardApi.class.getName()).setValue("methodname", "cardEcho");
        card.click("plugin");
        FormHost plugins = card.child();
        // The plugin picker is ide_plugins, filtered to the card's app and to webapi scripts.
        assertEquals(List.of("ide_plugins", "2001", "webapi"), List.of(plugins.view().getFormId(),
                plugins.view().getFormShowParameter().getCustomParam("bizappid"), plugins.view().getFormShowParameter().getCustomParam("scriptfiltertype")));
        // Returns a plugin class that implements neither serializer interface, so the save shows a
        // tip naming that class.
        plugins.closeWith(Map.of("value", List.of(Map.of("className", CardApi.class.getName(), "enabled", true))));
        card.clickItem("bar_save");
        assertEquals(List.of("扩展插件中插件“" + CardApi.class.getName() + "”没有实现“ApiSerializerPlugin”或“ApiDeserializerPlugin”接口。"),
                card.messages("tip"));
        card.click("plugin");
        // Reopening the picker passes the stored plugin list back as the value parameter.
        assertEquals(CardApi.class.getName(), ((List<Map<String, Object>>) card.child().view().getFormShowParameter().getCustomParam("value")).get(0).get("className"));
        card.child().closeWith(Map.of("value", List.of(Map.of("className", UpperPlugin.class.getName(), "enabled", true))));
        card.clickItem("bar_save");
        // hiddenplugin records the interface that the accepted plugin implements.
        assertTrue(card.value("hiddenplugin").toString().contains("ApiSerializerPlugin"), card.value("hiddenplugin").toString());

        // An empty namespace blocks export. Once a namespace is set and saved, export opens a file
        // URL ending in .xml whose content declares the cardEcho operation.
        card.setValue("namespace", "").clickItem("genwsdl");
        assertEquals(List.of("请配置命名空间。"), card.messages("error"));
        card.setValue("namespace", CustomApiUtil.getNameSpace("demo_app", CardApi.class.getName())).clickItem("bar_save").clickItem("genwsdl");
        String url = card.view().getOpenedUrls().get(0);
        assertTrue(url.endsWith(".xml") && url.contains("cardEcho_"), url);
        assertTrue(Files.readString(Path.of(URI.create(url))).contains("<wsdl:operation name=\"cardEcho\">"));
    }

    @Test
    void opensPreviewCallbackListAndTestForms() {
        FormHost card = openNew("openapi_customapi", "2");
        card.pickF7("appid", 2001L);
        card.setValue("classname", CardApi.class.getName()).setValue("methodname", "cardEcho").clickItem("bar_save");
        // The preview receives the body structure as JSON, with one key per parameter.
        card.clickItem("bodypreview");
        assertEquals("openapi_struct_preview", card.child().view().getFormId());
        assertEquals(Set.of("text"), JSON.parseObject((String) card.child().view().getFormShowParameter().getCustomParam("preData")).keySet());
        card.clickItem("callbackurl");
        assertEquals(List.of("openapi_callback_list", card.data().getPkValue()), List.of(card.child().view().getFormId(),
                (Object) card.child().view().getFormShowParameter().getCustomParam("apiid")));

        card.clickItem("testapi");
        // The test form may first ask for confirmation; answering Yes lets it open.
        if (card.confirmMessage() != null) {
            card.answer(MessageBoxResult.Yes);
        }
        FormHost test = card.child();
        assertEquals(List.of("openapi_testapi_l", "/v2/isv/demo_app/cardEcho"), List.of(test.view().getFormId(),
                test.view().getFormShowParameter().getCustomParam("preUrl")));
        // While the test form is open the card shows flex_test; closing the form hides the panel
        // again.
        assertTrue(card.isVisible("flex_test"));
        test.close();
        assertFalse(card.isVisible("flex_test"));
    }
}
