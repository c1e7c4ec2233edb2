/*
 * Registers TestAuthPlugin as the global auth plugin through a config entry, then calls an API
 * with auth mode 6. It checks that the plugin's answer, the agent user and the app's agent list
 * all decide the result.
 */
package kd.bos.openapi.server.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.server.TestServer;

/**
 * 认证方式6（OpenApiAuth 6）：client_id、代理用户 username、IP与全局认证插件 api_global_authplugin 决定
 */
class AuthExtendTest {

    @Test
    void globalAuthPluginDecidesForAgentUserOfTheApp() throws Exception {
        SecFixture.config("api_global_authplugin",
                "[{\"Enabled\":true,\"ClassName\":\"" + TestAuthPlugin.class.getName() + "\",\"api_global_pluginappid\":\"openapi\"}]");
        SecFixture.save(SecFixture.app("ext_app"));
        // Same defaults as ext_app but with its agent user list emptied, so the missing agent is
        // the only difference.
        DynamicObject noAgent = SecFixture.app("ext_noagent_app");
        noAgent.getDynamicObjectCollection("agencyuser").clear();
        SecFixture.save(noAgent);
        SecFixture.api("ext_api");
        assertEquals(200, SecFixture.call("ext_api", "openapiauth", "6", "client_id", "ext_app", "username", "admin",
                "x-plugin-pass", "yes").statusCode());

        // Without x-plugin-pass the plugin fails, and its failure message is expected in the
        // reply.
        HttpResponse<String> refused = SecFixture.call("ext_api", "openapiauth", "6", "client_id", "ext_app", "username", "admin");
        assertTrue(TestServer.json(refused).getString("message").contains("refused by the plugin"));
        // The plugin passes here, but nobody is not the app's agent user, and the next app has no
        // agent at all; both calls are expected to give 400.
        assertEquals(400, SecFixture.call("ext_api", "openapiauth", "6", "client_id", "ext_app", "username", "nobody",
                "x-plugin-pass", "yes").statusCode());
        assertEquals(400, SecFixture.call("ext_api", "openapiauth", "6", "client_id", "ext_noagent_app", "username", "admin",
                "x-plugin-pass", "yes").statusCode());
    }
}
