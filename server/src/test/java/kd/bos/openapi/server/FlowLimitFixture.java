/*
 * Two helpers that limit tests combine: calls yields the observed status sequence, and rule shows
 * whether the rule behind it still exists.
 */
package kd.bos.openapi.server;

import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 限流测试共用：连续调用1.0示例接口，查限流规则
 */
final class FlowLimitFixture {

    private FlowLimitFixture() {
    }

    /**
     * 连续调用 count 次，得到各次的http状态
     */
    static int[] calls(String token, int count) throws Exception {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            // Calls run one after another with a distinct n each, so the array holds codes in
            // arrival order, e.g. {200, 200, 429} under a limit of 2.
            codes[i] = TestServer.send("GET", "/kapi/echo/hello?n=" + i, null, "accesstoken", token).statusCode();
        }
        return codes;
    }

    static FlowRule rule(String resource) {
        // A null return is read by callers as "no rule for this resource".
        return DispatchApiServiceHelper.invokeApiService("api", "FlowRuleService", "findRuleByResource", new Object[]{resource});
    }
}
