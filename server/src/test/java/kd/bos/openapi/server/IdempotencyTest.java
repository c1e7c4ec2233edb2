/*
 * Posts to endpoints through ApiFixture and checks only status codes: 200 on first use, 409 on a
 * replayed key or a replayed body, 400 on an over-long key. It covers a 2.0 endpoint, a 1.0 echo
 * service, and a definition saved again with repeat checking on.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Idempotency-Key：重复的、超过48个字符的被拒绝；开启重复请求校验的接口拒绝相同的请求
 */
class IdempotencyTest {

    @Test
    void repeatedOrTooLongKeyIsRefused() throws Exception {
        ApiFixture.saveApi("pipe_idem", "/v2/test/idem", "1", "1");
        assertEquals(200, status("/v2/test/idem", "{}", "key-1"));
        assertEquals(409, status("/v2/test/idem", "{}", "key-1"));
        // 头名不区分大小写
        assertEquals(200, ApiFixture.call("POST", "/v2/test/idem", "{}", "idempotency-key", "key-lc").statusCode());
        assertEquals(409, ApiFixture.call("POST", "/v2/test/idem", "{}", "idempotency-key", "key-lc").statusCode());
        // Boundary pair: length 48 passes and 49 is refused, so the limit is inclusive.
        assertEquals(200, status("/v2/test/idem", "{}", "x".repeat(48)));
        assertEquals(400, status("/v2/test/idem", "{}", "x".repeat(49)));
        // 1.0 服务经 ServiceType.checkIdempotency
        assertEquals(200, status("/echo/idem", "{}", "key-1"));
        assertEquals(409, status("/echo/idem", "{}", "key-1"));

        DynamicObject api = ApiFixture.saveApi("pipe_repeat", "/v2/test/repeat", "1", "1");
        // The flag is set on the returned definition and saved again, so it applies to the calls
        // that follow.
        api.set("check_repeat_req", true);
        SaveServiceHelper.save(new DynamicObject[]{api});
        assertEquals(200, status("/v2/test/repeat", "{\"a\":1}", null));
        assertEquals(409, status("/v2/test/repeat", "{\"a\":1}", null));
        // With no key at all the repeat check compares bodies: the same {"a":1} is refused, a
        // different body passes.
        assertEquals(200, status("/v2/test/repeat", "{\"a\":2}", null));
    }

    private static int status(String path, String body, String key) throws Exception {
        // A null key sends no Idempotency-Key header at all rather than an empty one.
        return (key == null ? ApiFixture.call("POST", path, body) : ApiFixture.call("POST", path, body, "Idempotency-Key", key)).statusCode();
    }
}
