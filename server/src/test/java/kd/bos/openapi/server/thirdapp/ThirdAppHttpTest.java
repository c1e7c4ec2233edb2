/*
 * Creates apps through the third_app form as a user would, using the dialogs for the key, the IP
 * strategy and the API list, then checks the results over real HTTP. One test takes a token,
 * checks calls against the IP list, and checks again after an edited list is saved. The other
 * posts the token samples the form shows.
 */
package kd.bos.openapi.server.thirdapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Label;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.server.TestServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 在第三方应用界面上建的应用：按“获取访问令牌”给出的地址与请求体取令牌，以令牌调用接口，IP名单外的调用被拒
 */
class ThirdAppHttpTest {

    private static final String SECRET = "Abcdefgh1234567!";

    @BeforeEach
    void signIn() throws Exception {
        TestServer.url("");
        GatewayFilter.bind(null, null);
        // User id 1 is the admin that both apps pick as their agent user.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * 新建并保存应用：AccessToken认证密钥 SECRET、代理用户 admin，可选令牌增强、一段IPv4名单与一个可调用的接口；
     * 再打开它的卡片
     */
    private static FormHost app(String number, boolean enhanced, String startIp, String endIp, Object api) {
        FormHost card = FormHost.open("third_app", null);
        card.setValue("number", number).setValue("name", number).setValue("isagencyuser", true).pickF7("agencyuser", 1L);
        // Row 0 of strategy opens the dialog where the AccessToken key and the enhanced-token flag
        // are set.
        card.clickRow("strategy", 0, false).click("vtmodify");
        card.child().setValue("syspwd", SECRET).setValue("isenhancetoken", enhanced).clickItem("btnok");
        if (startIp != null) {
            card.click("flexaddstrategy");
            FormHost select = card.child();
            // Row index of the strategy whose code is "11" in the selection list; indexOf gives -1
            // if it is absent.
            select.selectEntryRows("entryaccessstrategy", select.model().getEntryEntity("entryaccessstrategy").stream()
                    .map(r -> r.getString("strategycode")).toList().indexOf("11")).click("btnok");
            // The dialog this opens gets one IP row, at index 0, with the given range.
            select.child().clickItem("btnadd").setValue("startip", startIp, 0).setValue("endip", endIp, 0).clickItem("btnok");
        }
        if (api != null) {
            // The api argument is the primary key returned by api().
            card.clickItem("addapi").pickF7("apiservice", 0, new Object[]{api});
        }
        // Saves, then reopens the card by the saved primary key, so the caller works on stored
        // data.
        return FormHost.open("third_app", card.clickItem("bar_save").data().getPkValue());
    }

    private static Object api(String number) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("name", number);
        api.set("apiservicetype", "1");
        // Path under /v2/scr/, matching call below, which posts to /kapi/v2/scr/ plus the number.
        api.set("urlformat", "/v2/scr/" + number);
        api.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api.getPkValue();
    }

    /**
     * 把界面给出的完整地址换成服务内的路径后以 POST 发出
     */
    private static JSONObject post(String url, String body) throws Exception {
        String base = TestServer.url("");
        // The sample URL must start with the server base: base + "/kapi/oauth2/getToken" becomes
        // the path /kapi/oauth2/getToken, which send joins to the base again.
        assertTrue(url.startsWith(base), url);
        return TestServer.json(TestServer.send("POST", url.substring(base.length()), body, "Content-Type", "application/json"));
    }

    private static String text(FormHost form, String key) {
        Object control = form.control(key);
        // Sample controls are either Label or CodeEdit; any other type fails the cast.
        return control instanceof Label ? ((Label) control).getText() : ((CodeEdit) control).getText();
    }

    private static int call(String api, String token, String ip) throws Exception {
        return TestServer.send("POST", "/kapi/v2/scr/" + api, "{\"a\":1}", "Content-Type", "application/json", "access_token", token,
                "X-Forwarded-For", ip).statusCode();
    }

    @Test
    void appMadeOnTheScreensGetsATokenAndCallsOnlyFromItsIpList() throws Exception {
        Object api = api("scr_http_api");
        FormHost card = app("scr_http_app", true, "10.0.0.1", "10.0.0.9", api);
        HttpResponse<String> response = TestServer.send("POST", "/kapi/oauth2/getToken", new JSONObject().fluentPut("client_id", "scr_http_app")
                .fluentPut("client_secret", SECRET).fluentPut("username", "admin").fluentPut("accountId", RequestContext.get().getAccountId())
                .toJSONString(), "Content-Type", "application/json");
        String token = TestServer.json(response).getJSONObject("data").getString("access_token");
        assertEquals(200, call("scr_http_api", token, "10.0.0.5"));
        assertEquals(403, call("scr_http_api", token, "10.2.0.5"));

        // 在卡片上加一段IP并保存：下次调用按新名单校验
        card.clickRow("strategy", 1, false).click("vtmodify");
        // Row 1 of strategy is the IP strategy added by app(); its second IP row, index 1, gets
        // the new range.
        card.child().clickItem("btnadd").setValue("startip", "10.2.0.1", 1).setValue("endip", "10.2.0.9", 1).clickItem("btnok");
        card.clickItem("bar_save").answer(MessageBoxResult.Yes);
        // Same token as before: the new range applies without fetching another token.
        assertEquals(200, call("scr_http_api", token, "10.2.0.5"));
    }

    @Test
    void getAccessTokenSamplesWorkAgainstTheServer() throws Exception {
        FormHost card = app("scr_sample_new", true, null, null, null);
        card.clickItem("bar_getaccesstoken");
        FormHost samples = card.child();
        // An enhanced-token app is shown only the getToken sample, and a legacy app only the
        // app-token samples.
        assertFalse(samples.isVisible("getoldtokenarea"));
        String body = text(samples, "gettokenbody").replace("{{AccessToken认证密钥}}", SECRET);
        assertFalse(post(text(samples, "gettokenurl"), body).getJSONObject("data").getString("access_token").isEmpty());

        card = app("scr_sample_old", false, null, null, null);
        card.clickItem("bar_getaccesstoken");
        samples = card.child();
        assertFalse(samples.isVisible("gettokenarea"));
        body = text(samples, "getapptokenbody").replace("{{AccessToken认证密钥}}", SECRET);
        String appToken = post(text(samples, "getapptokenurl"), body).getJSONObject("data").getString("app_token");
        // The app token from the first sample fills the placeholder in the access-token sample.
        body = text(samples, "getaccesstokenbody").replace("{{apptoken}}", appToken);
        assertFalse(post(text(samples, "getaccesstokenurl"), body).getJSONObject("data").getString("access_token").isEmpty());
    }
}
