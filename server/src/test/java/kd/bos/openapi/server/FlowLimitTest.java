/*
 * Turns on flow control, registers the echo API and a third-party app, then sets that app's limit
 * to 2, 3 and finally 0. After each change it compares the status codes of one burst of
 * back-to-back calls with what the limit allows. The token, the app id and the resource id all
 * come from the same app.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 第三方应用的限流规则（第三方应用界面保存时按应用设置）：同一秒内超出的调用答 429
 */
class FlowLimitTest {

    @Test
    void thirdAppRuleRefusesCallsOverItsCount() throws Exception {
        DynamicObject app = ApiFixture.createApp("limit_app");
        String token = ApiFixture.accessToken(app);
        ApiFixture.setSysParameter("api_limit_flowcontrol", "true");
        save("openapi_apilist", "number", "echo_hello", "urlformat", "/echo/hello");
        String thirdId = app.getString("id");
        // Warm-up call made before any rule exists; its status is not checked.
        FlowLimitFixture.calls(token, 1);

        // The first argument is passed unchanged to getThirdResLimitResId below, so both name the
        // same rule resource.
        LimitFlowRuleConfigUtil.updateFlowRule("100001", thirdId, 2);
        assertArrayEquals(new int[]{200, 200, 429}, FlowLimitFixture.calls(token, 3));
        LimitFlowRuleConfigUtil.updateFlowRule("100001", thirdId, 3);
        assertArrayEquals(new int[]{200, 200, 200}, FlowLimitFixture.calls(token, 3));
        // 数量为0删除规则，不再限流
        LimitFlowRuleConfigUtil.updateFlowRule("100001", thirdId, 0);
        // The resource id is built from the same two values given to updateFlowRule, so this looks
        // up exactly the rule just removed.
        assertNull(FlowLimitFixture.rule(ApiDataUtil.getThirdResLimitResId("100001", thirdId)));
        assertArrayEquals(new int[]{200, 200, 200, 200}, FlowLimitFixture.calls(token, 4));
    }

    /**
     * Values come as name/value pairs, e.g. ("number", "echo_hello", "urlformat", "/echo/hello")
     * sets two fields; the array length must be even.
     */
    private static void save(String entity, String... values) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            object.set(values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
