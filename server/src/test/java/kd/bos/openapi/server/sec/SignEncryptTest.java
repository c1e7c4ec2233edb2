/*
 * Builds apps with signature auth (mode 5) and an encryption choice, then sends requests signed
 * with HMAC-SHA256 of body, timestamp and nonce. It checks both the refusals and the reply
 * envelope. For encrypted replies it verifies the reply signature, opens the digital envelope with
 * the sign key, and decrypts the data with the key found inside, using AES or SM4 in GCM mode.
 */
package kd.bos.openapi.server.sec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.security.model.ResponseSecurityDto;
import kd.bos.openapi.server.TestServer;

/**
 * 签名认证（OpenApiAuth 5）与返回加密（AES、SM4 加密策略）
 */
class SignEncryptTest {

    private static final String SIGN_KEY = "sign-key-1";
    private static final String BODY = "{\"a\":1}";

    /**
     * 启用签名认证的应用，签名认证代理用户为 admin；encryption 为 0 时不加密
     */
    private static DynamicObject signApp(String number, long encryption) throws Exception {
        DynamicObject app = SecFixture.app(number);
        app.set("is_signature", true);
        app.set("signature_key", SIGN_KEY);
        app.set("sign_type", 1L);
        // 0 leaves replies plain; the tests pair 1 with AES and 2 with SM4.
        app.set("apiencryption", encryption);
        DynamicObject user = app.getDynamicObjectCollection("entryentity_basicauth").addNew();
        user.set("agentuserid_id", 1L);
        user.set("type", "1");
        return app;
    }

    private static HttpResponse<String> signedCall(String app, String api, String body, long timestamp) throws Exception {
        // Always signs BODY, not body, so passing another body leaves the signature for the
        // original one while the headers stay the same.
        String signature = HexFormat.of().formatHex(SecFixture.hmac(SIGN_KEY, BODY + timestamp + "n-1"));
        return TestServer.send("POST", "/kapi/v2/sec/" + api, body, "Content-Type", "application/json", "openApiAuth", "5",
                "client_id", app, "timestamp", String.valueOf(timestamp), "nonce", "n-1", "signature", signature);
    }

    @Test
    void requestSignedWithTheAppKeyPasses() throws Exception {
        SecFixture.save(signApp("sign_app", 0L));
        SecFixture.api("sign_api");
        HttpResponse<String> response = signedCall("sign_app", "sign_api", BODY, System.currentTimeMillis());
        assertEquals(200, response.statusCode());
        assertTrue(TestServer.json(response).getBooleanValue("status"));
    }

    @Test
    void changedBodyOldTimestampOrAppWithoutSignatureFail() throws Exception {
        SecFixture.save(signApp("sign_app2", 0L));
        SecFixture.save(signApp("sign_off_app", 0L), "is_signature", false);
        SecFixture.api("sign_api2");
        long now = System.currentTimeMillis();
        assertEquals(401, signedCall("sign_app2", "sign_api2", "{\"a\":2}", now).statusCode());
        // The timestamp is ten minutes back (600000 ms), with the right body and key.
        assertEquals(401, signedCall("sign_app2", "sign_api2", BODY, now - 10 * 60 * 1000L).statusCode());
        // The signature is valid, but the save override turned is_signature off for this app.
        assertEquals(401, signedCall("sign_off_app", "sign_api2", BODY, now).statusCode());
    }

    /**
     * AES 加密全部接口；SM4 只加密加密接口中的接口
     */
    @Test
    void answerComesBackSignedAndEncryptedWithTheAppKey() throws Exception {
        SecFixture.save(signApp("enc_aes_app", 1L), "encryptallapi", true);
        DynamicObject api = SecFixture.api("enc_api");
        SecFixture.api("enc_plain_api");
        DynamicObject sm4 = signApp("enc_sm4_app", 2L);
        // The SM4 app encrypts only the APIs listed here, so enc_plain_api stays plain for it.
        sm4.getDynamicObjectCollection("enstrategyentity").addNew().set("apiservice1_id", api.getPkValue());
        SecFixture.save(sm4);

        for (String app : new String[]{"enc_aes_app", "enc_sm4_app"}) {
            String text = signedCall(app, "enc_api", BODY, System.currentTimeMillis()).body();
            ResponseSecurityDto<OpenApiResult> answer = JSON.parseObject(text, new TypeReference<ResponseSecurityDto<OpenApiResult>>() {
            });
            String signature = answer.getSignature();
            // Cleared before re-serialising, since fastjson leaves null fields out by default; the
            // expected signature is HMAC of that JSON + timestamp + nonce.
            answer.setSignature(null);
            assertEquals(HexFormat.of().formatHex(SecFixture.hmac(SIGN_KEY, JSON.toJSONString(answer) + answer.getTimestamp()
                    + answer.getSignatureNonce())), signature);
            assertTrue(answer.getData().isStatus());
            String algorithm = app.equals("enc_aes_app") ? "AES" : "SM4";
            // The envelope decrypts under SIGN_KEY to a data key, which then decrypts encryptData;
            // the expected plaintext is the four characters null.
            assertEquals("null", decrypt(algorithm, answer.getEncryptData(), decrypt(algorithm, answer.getDgtlEnvlp(), SIGN_KEY)));
        }
        JSONObject plain = TestServer.json(signedCall("enc_sm4_app", "enc_plain_api", BODY, System.currentTimeMillis()));
        assertTrue(plain.getBooleanValue("status"));
        // encryptData may be present as null, but dgtlEnvlp must be absent altogether.
        assertNull(plain.get("encryptData"));
        assertFalse(plain.containsKey("dgtlEnvlp"));
    }

    /**
     * Base64(12字节iv + 密文)，密钥为 key 的 SHA-256 摘要的前16字节
     */
    private static String decrypt(String algorithm, String content, String key) throws Exception {
        // The layout is a 12-byte IV, then ciphertext with a 16-byte tag (GCM with 128 tag bits);
        // "null" gives 12 + 4 + 16 = 32 bytes before Base64.
        byte[] bytes = Base64.getDecoder().decode(content);
        // Both ciphers take a 128-bit key, so only the first 16 of the 32 digest bytes are used.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // BouncyCastle is passed in directly because the JDK providers have no SM4; the same
        // provider also serves AES.
        Cipher cipher = Cipher.getInstance(algorithm + "/GCM/NoPadding", new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 16), algorithm), new GCMParameterSpec(128, Arrays.copyOf(bytes, 12)));
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }
}
