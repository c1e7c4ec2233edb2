/*
 * Exercises the 2.0 pipeline end to end. API definitions saved through ApiFixture are called under
 * /kapi with the fixture's access token. The tests check routing by URL template, binding of path
 * variables, the effect of changing or deleting an address, and refusals for unknown, disabled and
 * wrong-method requests. Refusals use the same envelope, with status false and errorCode equal to
 * the HTTP status.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 2.0 管道：接口定义按 /kapi + 地址提供，结果为统一报文 {status, errorCode, message, data}
 */
class ApiPipelineTest {

    @Test
    void storedAiApiAnswersAtItsUrl() throws Exception {
        // Service type 1 and method 1 are the AI and POST combo values.
        DynamicObject api = ApiFixture.saveApi("pipe_ai", "/v2/test/ai/{id}/detail", "1", "1");
        HttpResponse<String> response = ApiFixture.call("POST", "/v2/test/ai/7/detail", "{\"a\":1}", "Content-Type", "application/json");
        JSONObject result = TestServer.json(response);
        assertEquals(200, response.statusCode());
        assertEquals(Set.of("status", "errorCode", "message", "data"), result.keySet());
        assertTrue(result.getBooleanValue("status"));
        assertEquals("0", result.getString("errorCode"));
        // Without the echo header the handler answers with null data.
        assertNull(result.get("data"));

        // 路径变量填入请求参数（EchoResultHandler 以请求参数作答）
        response = ApiFixture.call("POST", "/v2/test/ai/7/detail", "{\"a\":1}", "Content-Type", "application/json", "echo", "1");
        assertEquals("{\"a\":1,\"id\":\"7\"}", TestServer.json(response).getString("data"));

        // 改了地址：新地址按新模板提供，旧地址 404；删除后也 404
        api.set("urlformat", "/v2/test/ai/{code}/info");
        SaveServiceHelper.save(new DynamicObject[]{api});
        response = ApiFixture.call("POST", "/v2/test/ai/8/info", "{\"a\":1}", "Content-Type", "application/json", "echo", "1");
        assertEquals("{\"a\":1,\"code\":\"8\"}", TestServer.json(response).getString("data"));
        // After the template changes, the old address no longer matches any definition.
        assertEquals(404, ApiFixture.call("POST", "/v2/test/ai/7/detail", "{}").statusCode());
        DeleteServiceHelper.delete("openapi_apilist", new QFilter[]{new QFilter("id", "=", api.getPkValue())});
        assertEquals(404, ApiFixture.call("POST", "/v2/test/ai/8/info", "{}").statusCode());
    }

    @Test
    void unknownDisabledOrWrongVerbIsRefused() throws Exception {
        DynamicObject api = ApiFixture.saveApi("pipe_off", "/v2/test/off", "1", "1");
        // enable 0 switches the definition off, so its URL answers like an unknown one.
        api.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{api});
        ApiFixture.saveApi("pipe_post", "/v2/test/post", "1", "1");
        assertRefused(404, ApiFixture.call("POST", "/v2/test/none", "{}"));
        assertRefused(404, ApiFixture.call("POST", "/v2/test/off", "{}"));
        // The address exists only for POST, so GET gets 405 rather than 404.
        assertRefused(405, ApiFixture.call("GET", "/v2/test/post", null));
    }

    private static void assertRefused(int status, HttpResponse<String> response) {
        JSONObject result = TestServer.json(response);
        assertEquals(status, response.statusCode());
        assertFalse(result.getBooleanValue("status"));
        assertEquals(String.valueOf(status), result.getString("errorCode"));
    }
}
