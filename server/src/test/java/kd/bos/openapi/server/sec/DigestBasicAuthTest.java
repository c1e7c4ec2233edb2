/*
 * Checks digest auth (mode 2) and basic auth (mode 4) over real HTTP. Keys are stored through
 * EncryptUtil.encode, as the screen saves them, and the client side rebuilds each credential from
 * the plain key.
 */
package kd.bos.openapi.server.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 摘要认证（OpenApiAuth 2）与基本认证（OpenApiAuth 4）；密钥如界面保存的那样加密存放
 */
class DigestBasicAuthTest {

    @Test
    void digestSignedWithTheAppKeyPassesWrongDigestFails() throws Exception {
        SecFixture.save(SecFixture.app("dg_app"), "is_digest", true, "publickey", EncryptUtil.encode("digest-key-1"));
        SecFixture.api("dg_api");
        long now = System.currentTimeMillis();
        for (String key : new String[]{"digest-key-1", "wrong"}) {
            // The digest is hex HMAC-SHA256 of {"a":1} + now + "n-1" under the loop's key, so the
            // stored digest-key-1 should pass and "wrong" should be refused.
            String digest = HexFormat.of().formatHex(SecFixture.hmac(key, "{\"a\":1}" + now + "n-1"));
            assertEquals(key.equals("wrong") ? 401 : 200, SecFixture.call("dg_api", "openApiAuth", "2", "client_id", "dg_app",
                    "username", "admin", "timestamp", String.valueOf(now), "nonce", "n-1", "digest", digest).statusCode());
        }
    }

    @Test
    void basicAuthPassesOnlyForAnAgentUserWithItsKey() throws Exception {
        DynamicObject app = SecFixture.app("bs_app");
        DynamicObject row = app.getDynamicObjectCollection("entryentity_basicauth").addNew();
        row.set("agentuserid_id", 1L);
        row.set("basesigncode", EncryptUtil.encode("base-1"));
        row.set("basicstatus", true);
        SecFixture.save(app, "isbasicauth", true);
        // A real user who has no basic-auth row on the app, so its refusal tests agent membership
        // rather than an unknown user.
        SecFixture.save(BusinessDataServiceHelper.newDynamicObject("bos_user"), "number", "guest", "username", "guest");
        SecFixture.api("bs_api");
        // The Basic password is the key signed with the account id, not the stored base-1 itself.
        String key = EncryptUtil.genSignWithAccountId("base-1", SecFixture.accountId());
        assertEquals(200, basicCall("admin:" + key).statusCode());
        assertEquals(401, basicCall("admin:wrong").statusCode());
        assertEquals(401, basicCall("guest:" + key).statusCode());
    }

    private static HttpResponse<String> basicCall(String userAndKey) throws Exception {
        // Authorization carries the Base64 of "user:key" in UTF-8.
        return SecFixture.call("bs_api", "openApiAuth", "4", "client_id", "bs_app",
                "Authorization", "Basic " + Base64.getEncoder().encodeToString(userAndKey.getBytes(StandardCharsets.UTF_8)));
    }
}
