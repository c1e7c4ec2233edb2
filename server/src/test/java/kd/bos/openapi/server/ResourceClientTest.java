/*
 * Exercises the client that signs and encrypts requests to the resource server for third-party app
 * credentials, and the per-account cache built on it. The @BeforeAll method calls TestServer.url
 * before it configures the resource connection. Each test gets a fresh RequestContext, so an
 * account id set in one test does not carry into the next. send builds a query for one data center
 * and signs it as another, so a caller can ask for a record it has none of.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.model.ThirdAppApplyInfoDto;
import kd.bos.open.res.service.impl.ThirdAppApplyClientServiceImpl;
import kd.bos.open.res.util.OpenApiSecurityUtil;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * openapi-res：向资源服务器（服务启动的替身）加密、加签的调用，及按数据中心缓存的三方应用授权信息
 */
class ResourceClientTest {

    @BeforeAll
    static void configureConnection() throws Exception {
        TestServer.url("");
        ApiFixture.resourceConnection();
    }

    @BeforeEach
    void bindContext() {
        RequestContext.set(new RequestContext());
    }

    @Test
    void signedRequestIsAnsweredByResourceServer() {
        // The same account signs and asks, so the server finds its apply record and returns the
        // token and secret key expected for 100001.
        CustomApiResult<ThirdAppApplyDto> result = send(url(), "100001", "100001");
        assertTrue(result.isStatus());
        assertEquals("res_100001_ibMH3YFhiMyTwxXD", result.getData().getAccesstoken());
        assertEquals("sk_100001_V5zm8M-Ki9VPyiYB", result.getData().getSecretKey());

        // 没有申请记录：服务器的失败结果原样返回；服务器不认识的数据中心
        assertFalse(send(url(), "100001", "100003").isStatus());
        // For a data center the server does not know, the client does not return a failed result;
        // it throws OpenApiException with the server's message.
        OpenApiException e = assertThrows(OpenApiException.class, () -> send(url(), "100009", "100009"));
        assertEquals("云端账套ID不存在，请确认后重试。", e.getMessage());
    }

    @Test
    void tamperedReplyIsRefused() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build relayUrl.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", exchange -> {
            byte[] out;
            try {
                // The relay forwards the original body and signature header unchanged to the real
                // endpoint, so the request stays valid and only the reply is altered.
                String reply = HttpClientOpenUtils.post(url(), Map.of("openApiAuth", "5", "Content-Type", "application/json",
                        "openApiSign", exchange.getRequestHeaders().getFirst("openApiSign")),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject changed = JSON.parseObject(reply, Feature.OrderedField);
                // Overwriting timestamp after the server signed the reply breaks the signature
                // check; OrderedField keeps the other fields in their order, so this value is the
                // only change.
                changed.put("timestamp", "20000101000000");
                out = changed.toJSONString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // If forwarding fails, an empty body is sent instead, and the client cannot verify
                // that reply either.
                out = new byte[0];
            }
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        relay.start();
        try {
            String relayUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/";
            OpenApiException e = assertThrows(OpenApiException.class, () -> send(relayUrl, "100001", "100001"));
            assertTrue(e.getMessage().contains("check sign error"), e.getMessage());
        } finally {
            relay.stop(0);
        }
    }

    @Test
    void resourceClientCachesPerAccount() {
        RequestContext.get().setAccountId("100001");
        ThirdAppApplyDto first = ResourceClientUtil.findResourceClientInfo();
        assertEquals("res_100001_ibMH3YFhiMyTwxXD", first.getAccesstoken());
        // A second lookup for the same account returns the very same instance, which shows the
        // result came from the cache.
        assertSame(first, ResourceClientUtil.findResourceClientInfo());

        RequestContext.get().setAccountId("100002");
        ThirdAppApplyDto other = ResourceClientUtil.findResourceClientInfo();
        assertEquals("res_100002_zy1Gr2Vvez2wtfuR", other.getAccesstoken());

        // removeCache 只去掉该数据中心的缓存，下次重新向服务器取
        ResourceClientUtil.removeCache("100001");
        // Only the entry for 100001 was removed, so account 100002 still gets its cached object.
        assertSame(other, ResourceClientUtil.findResourceClientInfo());
        RequestContext.get().setAccountId("100001");
        ThirdAppApplyDto again = ResourceClientUtil.findResourceClientInfo();
        // A new instance with the same token shows that 100001 was fetched again from the server
        // and not served from the cache.
        assertNotSame(first, again);
        assertEquals(first.getAccesstoken(), again.getAccesstoken());
    }

    private static String url() {
        // The endpoint is the server URL held in the system property followed by the client path
        // constant.
        return System.getProperty(ThirdAppApplyClientServiceImpl.SERVER_URL) + ResourceClientUtil.CLIENT_URL;
    }

    /**
     * accountId is the account that signs the request, and askedAccountId is the data center put
     * in the query body.
     */
    private static CustomApiResult<ThirdAppApplyDto> send(String url, String accountId, String askedAccountId) {
        ThirdAppApplyInfoDto query = new ThirdAppApplyInfoDto();
        query.setAccountId(askedAccountId);
        return OpenApiSecurityUtil.sendSignApiRequest(query, url, ThirdAppApplyDto.class, accountId);
    }
}
