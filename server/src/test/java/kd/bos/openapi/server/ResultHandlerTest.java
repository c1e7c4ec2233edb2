/*
 * Checks that the result handler named by a system property writes the answer: the response
 * carries a result-handler header naming EchoResultHandler, and the query parameter q=1 still
 * comes back in data.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * 系统属性 OpenApi.ResultHandlerClass（见 server/pom.xml）指定的 EchoResultHandler 写出结果
 */
class ResultHandlerTest {

    @Test
    void configuredHandlerWritesTheAnswer() throws Exception {
        ApiFixture.saveApi("pipe_handler", "/v2/test/handler", "1", "2");
        HttpResponse<String> response = ApiFixture.call("GET", "/v2/test/handler?q=1", null, "echo", "1");
        assertEquals("EchoResultHandler", response.headers().firstValue("result-handler").orElse(null));
        assertEquals("1", TestServer.json(response).getJSONObject("data").getString("q"));
    }
}
