/*
 * Exercises the getToken endpoint, the old app-token and login flow, and calls that carry an
 * access token or a JWT. Each test saves its own app and API numbers. A refused token request is
 * checked by errorCode, and a refused call by HTTP status 401.
 */
package kd.bos.openapi.server.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.server.TestServer;

/**
 * 令牌接口 /kapi/oauth2/getToken、旧的应用令牌与访问令牌流程，以及带访问令牌或JWT的调用
 */
class TokenAuthTest {

    @Test
    void tokenOfAnAppAndUserCallsTheApi() throws Exception {
        SecFixture.save(SecFixture.app("tk_app"));
        SecFixture.api("tk_api");
        // token uses SECRET and username admin, the agent user set by SecFixture.app.
        HttpResponse<String> response = SecFixture.call("tk_api", "access_token", SecFixture.token("tk_app"));
        assertEquals(200, response.statusCode());
        assertTrue(TestServer.json(response).getBooleanValue("status"));
        // accountId 可以是数字
        JSONObject numeric = TestServer.json(TestServer.send("POST", "/kapi/oauth2/getToken", new JSONObject().fluentPut("client_id", "tk_app")
                .fluentPut("client_secret", SecFixture.SECRET).fluentPut("username", "admin")
                .fluentPut("accountId", Long.parseLong(SecFixture.accountId())).toJSONString(), "Content-Type", "application/json"));
        assertTrue(numeric.getBooleanValue("status"));
    }

    @Test
    void tokenRefusedForWrongSecretDisabledAppOrMissingField() throws Exception {
        SecFixture.save(SecFixture.app("tk_off_app"), "enable", "0");
        // tk_app2 is not saved yet, so this checks the unknown-app case before the wrong-secret
        // one.
        assertEquals("401", TestServer.json(SecFixture.getToken("tk_app2", "secret-1")).getString("errorCode"));
        SecFixture.save(SecFixture.app("tk_app2"));
        assertEquals("401", TestServer.json(SecFixture.getToken("tk_app2", "wrong")).getString("errorCode"));
        // enable "0" was set on save, so the right secret is refused because the app is disabled.
        assertEquals("401", TestServer.json(SecFixture.getToken("tk_off_app", SecFixture.SECRET)).getString("errorCode"));
        // The body has no username, and the message is expected to name that field.
        JSONObject missing = TestServer.json(TestServer.send("POST", "/kapi/oauth2/getToken",
                "{\"client_id\":\"tk_app2\",\"client_secret\":\"secret-1\",\"accountId\":\"" + SecFixture.accountId() + "\"}",
                "Content-Type", "application/json"));
        assertFalse(missing.getBooleanValue("status"));
        assertTrue(missing.getString("message").contains("username"));
    }

    /**
     * 未启用令牌增强的应用用应用令牌换访问令牌；令牌增强的应用（isEnhanceToken）不能取应用令牌
     */
    @Test
    void legacyAppTokenFlowOnlyForAppsWithoutEnhancedToken() throws Exception {
        // isenhancetoken false keeps this app on the old flow; the body template's %s receives the
        // app number.
        SecFixture.save(SecFixture.app("tk_old_app"), "isenhancetoken", false);
        SecFixture.api("tk_old_api");
        String body = "{\"appId\":\"%s\",\"appSecuret\":\"secret-1\",\"accountId\":\"" + SecFixture.accountId() + "\"}";
        // These .do requests carry no Content-Type, since send adds no headers when none are
        // given.
        JSONObject appToken = TestServer.json(TestServer.send("POST", "/api/getAppToken.do", String.format(body, "tk_old_app")));
        // The app_token from getAppToken.do is exchanged at login.do, with a mobile-type user, for
        // the access_token used next.
        JSONObject login = TestServer.json(TestServer.send("POST", "/api/login.do", new JSONObject().fluentPut("user", "13800000000")
                .fluentPut("usertype", "Mobile").fluentPut("apptoken", appToken.getJSONObject("data").getString("app_token")).toJSONString()));
        assertEquals(200, SecFixture.call("tk_old_api", "access_token", login.getJSONObject("data").getString("access_token")).statusCode());

        SecFixture.save(SecFixture.app("tk_new_app"));
        // The default app from SecFixture.app has isenhancetoken true, so the old flow is expected
        // to refuse it.
        JSONObject refused = TestServer.json(TestServer.send("POST", "/api/getAppToken.do", String.format(body, "tk_new_app")));
        assertEquals("error", refused.getString("state"));
        assertTrue(refused.getString("error_desc").contains("/kapi/oauth2/getToken"));
    }

    @Test
    void callRefusedForUnknownTokenOrDisabledApp() throws Exception {
        DynamicObject app = SecFixture.save(SecFixture.app("tk_dis_app"));
        SecFixture.api("tk_dis_api");
        // The token is taken while the app is enabled, so the later 401 comes from disabling the
        // app, not from a bad token.
        String token = SecFixture.token("tk_dis_app");
        // A made-up string built from the account id; it was never issued.
        assertEquals(401, SecFixture.call("tk_dis_api", "access_token", SecFixture.accountId() + "_unknown").statusCode());
        SecFixture.save(app, "enable", "0");
        assertEquals(401, SecFixture.call("tk_dis_api", "access_token", token).statusCode());
    }

    @Test
    void jwtPassesOnlyWhenSignedByTheAppAndUnexpired() throws Exception {
        SecFixture.save(SecFixture.app("jwt_app"));
        SecFixture.save(SecFixture.app("jwt_off_app"), "jwtasymmetic", false);
        SecFixture.api("jwt_api");
        // exp is in seconds: now plus 600 s, so exp - 1200 is 600 s in the past.
        long exp = System.currentTimeMillis() / 1000 + 600;
        assertEquals(200, SecFixture.call("jwt_api", "access_token", SecFixture.jwt(SecFixture.JWT_KEY, exp), "client_id", "jwt_app").statusCode());
        // Right app, but signed with a key other than the app's securitypublickey.
        assertEquals(401, SecFixture.call("jwt_api", "access_token", SecFixture.jwt("other-key", exp), "client_id", "jwt_app").statusCode());
        assertEquals(401, SecFixture.call("jwt_api", "access_token", SecFixture.jwt(SecFixture.JWT_KEY, exp - 1200), "client_id", "jwt_app").statusCode());
        // Valid token, but jwt_off_app has jwtasymmetic false.
        assertEquals(401, SecFixture.call("jwt_api", "access_token", SecFixture.jwt(SecFixture.JWT_KEY, exp), "client_id", "jwt_off_app").statusCode());
    }
}
