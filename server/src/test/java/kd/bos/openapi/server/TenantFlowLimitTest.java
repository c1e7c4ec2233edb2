/*
 * Checks the tenant flow limit rule for data center 100001 of tenant openapi. A limit of 1 is set
 * as a system property before the server starts, so the rule exists from startup. Later
 * configuration changes then update the rule's count, and a value of 0 removes the rule.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.util.ConfigurationUtil;

/**
 * 租户限流：启动时按 <tenant>_OpenApi.LimitQtyByTenant 设置数据中心的规则，配置变化时随之改变
 * （本类在自己的JVM中运行，服务在设置之后启动）
 */
class TenantFlowLimitTest {

    /**
     * The key is the tenant id openapi followed by the setting name.
     */
    private static final String KEY = "openapi_OpenApi.LimitQtyByTenant";

    @BeforeAll
    static void limitTenantBeforeStart() {
        // Set in @BeforeAll, so the value is in place before any call in this class reaches the
        // server.
        System.setProperty(KEY, "1");
    }

    @Test
    void tenantRuleFromStartFollowsTheSetting() throws Exception {
        String token = ApiFixture.accessToken(ApiFixture.createApp("tenant_app"));
        String resource = ApiDataUtil.getTenantResLimitResId("openapi", "100001");
        assertEquals(1, FlowLimitFixture.rule(resource).getCount());
        // With a limit of 1, at least one of four quick calls is rejected with 429.
        assertTrue(Arrays.stream(FlowLimitFixture.calls(token, 4)).anyMatch(code -> code == 429));

        ConfigurationUtil.set(KEY, "20");
        assertEquals(20, FlowLimitFixture.rule(resource).getCount());
        // With the limit raised to 20, three calls in a row all pass.
        assertArrayEquals(new int[]{200, 200, 200}, FlowLimitFixture.calls(token, 3));
        ConfigurationUtil.set(KEY, "0");
        // Setting 0 removes the rule, so the lookup returns null.
        assertNull(FlowLimitFixture.rule(resource));
    }
}
