/*
 * Sends raw requests through TestServer to check two front-door behaviours: answers to CORS
 * preflight requests, and the token check in the front filter, which turns away calls without a
 * token but lets the token endpoint through.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务启动后的基本作业：CORS预检、前置过滤器的认证
 */
class ServerTest {

    @Test
    void corsPreflightAnswersWithAllowHeaders() throws Exception {
        // The preflight answer echoes the requested headers exactly as sent, while the origin is
        // the wildcard and the method list is fixed.
        HttpResponse<String> response = TestServer.send("OPTIONS", "/kapi/v2/any/api", null,
                "Access-Control-Request-Headers", "accesstoken, content-type", "Origin", "http://example.com");
        assertEquals(200, response.statusCode());
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        assertEquals("accesstoken, content-type", response.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
        assertEquals("POST, GET, OPTIONS", response.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
    }

    @Test
    void callWithoutTokenIsRefusedButTokenEndpointsPass() throws Exception {
        // A call with no token gets 401, status false and errorCode 905.
        HttpResponse<String> response = TestServer.send("GET", "/kapi/echo/hello", null);
        JSONObject result = TestServer.json(response);
        assertEquals(401, response.statusCode());
        assertFalse(result.getBooleanValue("status"));
        assertEquals("905", result.getString("errorCode"));

        // The token endpoint must not be stopped by the token check, so even with an empty JSON
        // body its errorCode must be something other than 905.
        response = TestServer.send("POST", "/kapi/oauth2/getToken", "{}", "Content-Type", "application/json");
        assertNotEquals("905", TestServer.json(response).getString("errorCode"));
    }
}
