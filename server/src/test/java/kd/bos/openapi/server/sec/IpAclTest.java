/*
 * Saves apps with IP range rows and API grants, then calls with X-Forwarded-For set to chosen
 * addresses and checks for 200 or 403. The second test adds an app to TestAclService's allow list
 * and turns on the plugin switch, which grants an API the app was not given.
 */
package kd.bos.openapi.server.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

/**
 * 第三方应用的IP白名单（IPv4、IPv6 区间）与可调用的接口（访问控制及其扩展插件的开关）
 */
class IpAclTest {

    @Test
    void callFromOutsideTheWhiteListIsForbidden() throws Exception {
        DynamicObject app = SecFixture.app("ip_app");
        // Turns off the any-IP default set by SecFixture.app, so the range rows below apply.
        app.set("allowip", false);
        // iptype "0" goes with IPv4 ranges and "1" with IPv6 ranges.
        addIp(app, "10.0.0.1", "10.0.0.9", "0");
        addIp(app, "2001:db8::1", "2001:db8::ff", "1");
        SecFixture.save(app);
        SecFixture.api("ip_api");
        String token = SecFixture.token("ip_app");
        assertEquals(200, SecFixture.call("ip_api", "access_token", token, "X-Forwarded-For", "10.0.0.5").statusCode());
        assertEquals(403, SecFixture.call("ip_api", "access_token", token, "X-Forwarded-For", "10.0.1.5").statusCode());
        assertEquals(200, SecFixture.call("ip_api", "access_token", token, "X-Forwarded-For", "2001:db8::10").statusCode());
        // 2001:db8:1::10 differs in the third group, so it falls outside 2001:db8::1 to
        // 2001:db8::ff.
        assertEquals(403, SecFixture.call("ip_api", "access_token", token, "X-Forwarded-For", "2001:db8:1::10").statusCode());

        // 多级代理：每一级地址都须在白名单中；第一个地址在白名单中，后面的地址不在白名单或在黑名单中，都拒绝
        DynamicObject chained = SecFixture.app("ip_chain_app");
        chained.set("allowip", false);
        addIp(chained, "10.0.0.1", "10.0.0.9", "0");
        addIp(chained, "10.0.2.1", "10.0.2.9", "0");
        chained.getDynamicObjectCollection("entryentity_ip").get(1).set("policytype", "1");
        SecFixture.save(chained);
        String chainedToken = SecFixture.token("ip_chain_app");
        assertEquals(200, SecFixture.call("ip_api", "access_token", chainedToken, "X-Forwarded-For", "10.0.0.5, 10.0.0.6").statusCode());
        assertEquals(403, SecFixture.call("ip_api", "access_token", chainedToken, "X-Forwarded-For", "10.0.0.5, 10.0.1.5").statusCode());
        assertEquals(403, SecFixture.call("ip_api", "access_token", chainedToken, "X-Forwarded-For", "10.0.0.5, 10.0.2.5").statusCode());
    }

    private static void addIp(DynamicObject app, String start, String end, String ipType) {
        DynamicObject row = app.getDynamicObjectCollection("entryentity_ip").addNew();
        row.set("startip", start);
        row.set("endip", end);
        // Always "0"; callers change a row afterwards when they need another policy type.
        row.set("policytype", "0");
        row.set("iptype", ipType);
    }

    /**
     * 只能调用授权的接口；租户开启访问控制扩展插件后，插件也可放行，只对该租户
     */
    @Test
    void appCallsOnlyGrantedApisOrWhatThePluginOfItsTenantAllows() throws Exception {
        DynamicObject granted = SecFixture.api("acl_api");
        SecFixture.api("acl_other_api");
        DynamicObject app = SecFixture.app("acl_app");
        app.set("allowallapi", false);
        // This is the only grant, so acl_other_api is expected to be refused until the plugin is
        // on.
        app.getDynamicObjectCollection("entryentity").addNew().set("apiservice_id", granted.getPkValue());
        SecFixture.save(app);
        String jwt = SecFixture.jwt(SecFixture.JWT_KEY, System.currentTimeMillis() / 1000 + 600);
        assertEquals(200, SecFixture.call("acl_api", "access_token", jwt, "client_id", "acl_app").statusCode());
        assertEquals(403, SecFixture.call("acl_other_api", "access_token", jwt, "client_id", "acl_app").statusCode());

        // The plugin sees the app's primary key as a string. This entry and the system property
        // stay set for the rest of the JVM.
        TestAclService.ALLOWED.add(String.valueOf(app.getPkValue()));
        System.setProperty("openapi_openapi.allow.apiacl.plugin", "true");
        assertEquals(200, SecFixture.call("acl_other_api", "access_token", jwt, "client_id", "acl_app").statusCode());
        AccountUtils.addAccount(new Account("200002", "other_tenant"));
        // The same app and token are sent for another tenant, 200002, where the plugin grant is
        // expected not to apply.
        assertEquals(403, SecFixture.call("acl_other_api", "access_token", jwt, "client_id", "acl_app", "accountId", "200002").statusCode());
    }
}
