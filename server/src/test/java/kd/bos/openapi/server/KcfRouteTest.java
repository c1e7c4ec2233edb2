/*
 * Runs the 1.0 route over HTTP. The success test captures java.util.logging output of the
 * WebApiLog logger with a temporary handler and switches on a detail-logging system property; both
 * are undone in finally before the echoed url, query and body and the logged request and response
 * text are checked. The failure test checks that a malformed JSON body gives 400 and an unknown
 * path gives 404, each with a matching errorCode.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 1.0 路由：route_path 注册的 echo 经 ServiceContext、ServiceRuntime 作答，记入 WebApiLog；失败经 fail(msg, code) 返回
 */
class KcfRouteTest {

    /**
     * The test attaches its handler to this logger name to read per-call log lines in memory.
     */
    private static final Logger WEB_API_LOG = Logger.getLogger("kd.bos.kcf.WebApiLog");

    @Test
    void echoAnswersAndIsLogged() throws Exception {
        // Copy-on-write list, since the handler may be called from a server thread while the test
        // thread reads it.
        List<String> logs = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only the raw message text; level and parameters are dropped.
                logs.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        WEB_API_LOG.addHandler(handler);
        // Detail logging puts the request and response bodies into the log text asserted below.
        System.setProperty("OpenApi.WriteLogDetail", "true");
        HttpResponse<String> response;
        try {
            response = ApiFixture.call("POST", "/echo/hello?a=1", "{\"b\":2}", "Content-Type", "application/json");
        } finally {
            // Undone in finally so a failing call does not leave detail logging or the handler
            // active for later tests.
            System.clearProperty("OpenApi.WriteLogDetail");
            WEB_API_LOG.removeHandler(handler);
        }
        JSONObject data = TestServer.json(response).getJSONObject("data");
        assertEquals(200, response.statusCode());
        assertEquals("/echo/hello", data.getString("url"));
        assertEquals("1", data.getJSONObject("query").getString("a"));
        assertEquals(2, data.getJSONObject("body").getIntValue("b"));

        // The logged line has the /ierp context prefix and the query string, unlike the echoed
        // url; if no line matches, "" is used and the next assertion prints it.
        String log = logs.stream().filter(text -> text.contains("POST /ierp/kapi/echo/hello?a=1")).findFirst().orElse("");
        // Each body follows its section word after a CRLF.
        assertTrue(log.contains("Request\r\n{\"b\":2}") && log.contains("Response\r\n{\"status\":true"), log);
        // 令牌只记哈希值
        assertFalse(log.contains(ApiFixture.accessToken()));
    }

    @Test
    void failureAnswersThroughFail() throws Exception {
        // "{bad" is not valid JSON, so the call is answered through fail with code 400 and never
        // reaches echo.
        HttpResponse<String> response = ApiFixture.call("POST", "/echo/hello", "{bad");
        JSONObject result = TestServer.json(response);
        assertEquals(400, response.statusCode());
        assertFalse(result.getBooleanValue("status"));
        assertEquals("400", result.getString("errorCode"));
        assertTrue(result.getString("message").startsWith("请求体不是有效的json"));

        // No route exists under /nothing; the 404 is also given as the string errorCode.
        response = ApiFixture.call("GET", "/nothing/hello", null);
        assertEquals(404, response.statusCode());
        assertEquals("404", TestServer.json(response).getString("errorCode"));
    }
}
