/*
 * Checks that a call made through ApiFixture with a valid access token passes the front filter,
 * and that a token the server never issued is refused.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * getAppToken.do、login.do 取得访问令牌，前置过滤器凭令牌放行
 */
class SignInTest {

    @Test
    void accessTokenFromLoginPassesTheFrontFilter() throws Exception {
        // ApiFixture.call supplies the access token, so the path passes and the answer has status
        // true.
        HttpResponse<String> response = ApiFixture.call("GET", "/echo/hello", null);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(TestServer.json(response).getBooleanValue("status"));

        // A wrong token gets 401 with errorCode 401, unlike the 905 that a call with no token
        // gets.
        response = TestServer.send("GET", "/kapi/echo/hello", null, "access_token", "100001_wrong");
        JSONObject result = TestServer.json(response);
        assertEquals(401, response.statusCode());
        assertFalse(result.getBooleanValue("status"));
        assertEquals("401", result.getString("errorCode"));
    }
}
