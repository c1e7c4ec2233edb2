/*
 * Drives LimitFlowRuleConfigUtil.updateFlowRule end to end. It saves two APIs and a strategy whose
 * entry rows tie each API to its limit resource id, then syncs. It then drops one API, raises the
 * count and syncs again, passing the earlier rows. Rules are read back by resource through the
 * dispatched FlowRuleService, where a missing rule is null.
 */
package kd.bos.openapi.base.limit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.rule.FlowRule;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 限流策略：保存后按策略的每个API发送一条规则，策略中去掉的API删除其规则
 */
class LimitFlowRuleConfigUtilTest {

    @Test
    void strategySendsOneRulePerApiAndDeletesRemovedApis() {
        DynamicObject api1 = api("limit_api1");
        DynamicObject api2 = api("limit_api2");
        // Built exactly like each row's resource below, so the lookups use the same keys the rows
        // carry.
        String res1 = ApiDataUtil.getApiResLimitResId("100001", api1.getString("id"));
        String res2 = ApiDataUtil.getApiResLimitResId("100001", api2.getString("id"));
        DynamicObject strategy = BusinessDataServiceHelper.newDynamicObject("openapi_limit_strategy");
        strategy.set("number", "limit_s1");
        strategy.set("count", 2);
        strategy.set("resourcetype", "1");
        for (DynamicObject api : new DynamicObject[]{api1, api2}) {
            DynamicObject row = strategy.getDynamicObjectCollection("limitentryentity").addNew();
            row.set("api", api);
            row.set("resource", ApiDataUtil.getApiResLimitResId("100001", api.getString("id")));
        }
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        String id = strategy.getString("id");

        // An empty second argument means there are no earlier rows; afterwards each of the two
        // resources has a rule with the count of 2.
        LimitFlowRuleConfigUtil.updateFlowRule(id, "");
        assertEquals(2, rule(res1).getCount());
        assertEquals(2, rule(res2).getCount());

        // 去掉第二个API、调高数量；之前的明细为 apiId@resource
        strategy = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "openapi_limit_strategy");
        DynamicObjectCollection rows = strategy.getDynamicObjectCollection("limitentryentity");
        rows.removeIf(row -> row.getLong("api.id") == api2.getLong("id"));
        strategy.set("count", 5);
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // api2 is among the earlier rows but gone from the saved strategy, so its rule is deleted,
        // while api1's rule is updated to the new count of 5.
        LimitFlowRuleConfigUtil.updateFlowRule(id, api1.getString("id") + "@" + res1 + "," + api2.getString("id") + "@" + res2);
        assertEquals(5, rule(res1).getCount());
        assertNull(rule(res2));
    }

    /**
     * Returns the API after saving it, so callers can read its id; the URL format is made unique
     * from the number.
     */
    private static DynamicObject api(String number) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("urlformat", "/v2/limit/" + number);
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    private static FlowRule rule(String resource) {
        return DispatchApiServiceHelper.invokeApiService("api", "FlowRuleService", "findRuleByResource", new Object[]{resource});
    }
}
