package kd.bos.openapi.server;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 限流测试共用：可调用全部API的第三方应用及其用户（预置的 admin）的 access_token，连续调用1.0示例接口，查限流规则
 */
final class FlowLimitFixture {

    private FlowLimitFixture() {
    }

    static DynamicObject createApp(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("number", number);
        app.set("name", number);
        app.set("syspwd", number + "-secret");
        app.set("allowallapi", true);
        SaveServiceHelper.save(new DynamicObject[]{app});
        return app;
    }

    /**
     * 取应用的 app_token 后以 admin 的手机号登录
     */
    static String accessToken(DynamicObject app) throws Exception {
        String appToken = TestServer.json(TestServer.send("POST", "/api/getAppToken.do", String.format(
                "{\"appId\":\"%s\",\"appSecuret\":\"%s\",\"accountId\":\"100001\"}", app.getString("number"), app.getString("syspwd")),
                "Content-Type", "application/json")).getJSONObject("data").getString("app_token");
        return TestServer.json(TestServer.send("POST", "/api/login.do", String.format(
                "{\"user\":\"13800000000\",\"usertype\":\"Mobile\",\"apptoken\":\"%s\",\"accountId\":\"100001\"}", appToken),
                "Content-Type", "application/json")).getJSONObject("data").getString("access_token");
    }

    /**
     * 连续调用 count 次，得到各次的http状态
     */
    static int[] calls(String token, int count) throws Exception {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = TestServer.send("GET", "/kapi/echo/hello?n=" + i, null, "accesstoken", token).statusCode();
        }
        return codes;
    }

    static FlowRule rule(String resource) {
        return DispatchApiServiceHelper.invokeApiService("api", "FlowRuleService", "findRuleByResource", new Object[]{resource});
    }
}
