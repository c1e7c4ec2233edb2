/*
 * Builds and saves the entities the security tests need, starting the server before any entity is
 * built, and drives token, JWT and API calls over HTTP. app returns an unsaved app so a test can
 * change fields or rows before saving; api and config save at once. SECRET and JWT_KEY tie the
 * stored app fields to the credentials these helpers produce.
 */
package kd.bos.openapi.server.sec;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.server.TestServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 认证与访问控制测试的数据：第三方应用（AccessToken密钥 secret-1，代理用户 admin）、AI接口、参数配置，以及取令牌、JWT
 */
final class SecFixture {

    static final String SECRET = "secret-1";
    static final String JWT_KEY = "jwt-key-1";

    private SecFixture() {
    }

    static String accountId() throws Exception {
        // Called for its side effect too: the server is started before the account id property is
        // read.
        TestServer.url("");
        return System.getProperty(GatewayFilter.ACCOUNT_ID);
    }

    /**
     * 未保存的第三方应用：启用、令牌增强、代理用户为 admin（id 1）、可调用全部接口、不限IP、JWT（HS256，密钥 JWT_KEY）
     */
    static DynamicObject app(String number) throws Exception {
        accountId();
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("number", number);
        app.set("name", number);
        app.set("syspwd", SECRET);
        app.set("isenhancetoken", true);
        app.set("isagencyuser", true);
        app.set("allowallapi", true);
        app.set("jwtasymmetic", true);
        app.set("jwt_type", 1L);
        app.set("securitypublickey", JWT_KEY);
        // One agent row pointing at user id 1; AuthExtendTest clears this collection for its
        // no-agent case.
        app.getDynamicObjectCollection("agencyuser").addNew().set("fbasedataid_id", 1L);
        return app;
    }

    /**
     * @param fields 先设的字段，名与值交替
     */
    static DynamicObject save(DynamicObject object, Object... fields) {
        // Names and values alternate, and an odd count ends in ArrayIndexOutOfBoundsException at
        // fields[i + 1]. They are set before saving, so they override app's defaults, e.g.
        // isenhancetoken false.
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }

    /**
     * 已发布的AI接口 POST /v2/sec/number
     */
    static DynamicObject api(String number) throws Exception {
        accountId();
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("name", number);
        api.set("apiservicetype", "1");
        // Matches the path call sends to: /kapi/v2/sec/ plus the same number.
        api.set("urlformat", "/v2/sec/" + number);
        api.set("status", "B");
        return save(api);
    }

    static void config(String key, String value) throws Exception {
        accountId();
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
        config.set("type", 7);
        config.set("common_key", key);
        config.set("common_value", value);
        save(config);
    }

    static HttpResponse<String> getToken(String appNumber, String secret) throws Exception {
        // accountId is sent as a string; TokenAuthTest checks the numeric form separately.
        return TestServer.send("POST", "/kapi/oauth2/getToken", new JSONObject().fluentPut("client_id", appNumber)
                .fluentPut("client_secret", secret).fluentPut("username", "admin").fluentPut("accountId", accountId()).toJSONString(),
                "Content-Type", "application/json");
    }

    static String token(String appNumber) throws Exception {
        // Meant for apps expected to get a token; refusal cases use getToken and read errorCode
        // instead.
        return TestServer.json(getToken(appNumber, SECRET)).getJSONObject("data").getString("access_token");
    }

    /**
     * 调用 /v2/sec/api，请求体 {"a":1}
     */
    static HttpResponse<String> call(String api, String... headers) throws Exception {
        // The two extra slots put Content-Type first: call("x", "a", "b") sends Content-Type:
        // application/json and a: b.
        String[] all = new String[headers.length + 2];
        all[0] = "Content-Type";
        all[1] = "application/json";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return TestServer.send("POST", "/kapi/v2/sec/" + api, "{\"a\":1}", all);
    }

    /**
     * 以 JWT_KEY 签发的 JWT（HS256），按请求头 access_token 的格式：OPENAPIAUTH_ 加 base64url 编码
     */
    static String jwt(String key, long expSeconds) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String content = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(("{\"userId\":1,\"exp\":" + expSeconds + "}").getBytes(StandardCharsets.UTF_8));
        // The signature is HMAC-SHA256 of "header.payload" under the given key, so a different key
        // or a past exp yields a token the tests expect to be refused.
        String jwt = content + "." + encoder.encodeToString(hmac(key, content));
        // The whole three-part token is base64url-encoded a second time, without padding, after
        // the prefix.
        return "OPENAPIAUTH_" + encoder.encodeToString(jwt.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] hmac(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Raw bytes; callers encode them as hex or base64url.
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }
}
