// Stand-in for an outside server: the third-app apply resource server that openapi-res calls. It
// serves POST <ctx>/kapi/v2/open/pub/thirdapply/findThirdAppApply on loopback: it checks the
// openApiSign header against the accounts it knows, the HMAC-SHA256 signature of the body (app
// secret), opens the digital envelope with its RSA private key, and answers the apply record of
// the asked account from its own data (thirdapply.json beside this class), encrypted and signed
// the same way. "issued" in that file is what it gave its tenants (their resourceClientToServer.*
// settings).
package kd.bos.gateway.res;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import kd.bos.crypto.EncryptorFactory;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.login.utils.SignUtils;

import org.apache.commons.lang3.RandomStringUtils;

public class ThirdAppApplyServer {

    private static final String CONTEXT = "/ierp/";
    private static final JSONObject DATA = (JSONObject) EntityMetadataCache.readJson("kd/bos/gateway/res/thirdapply.json");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Key PRIVATE_KEY = privateKey();

    /**
     * Starts on 127.0.0.1 (port 0 takes any free port) and gives the address to configure, e.g.
     * http://127.0.0.1:port/ierp/.
     */
    public static String start(int port) throws IOException {
        return start(port, Map.of("kapi/v2/open/pub/thirdapply/findThirdAppApply", e -> serve(e, () -> answer(e))));
    }

    /** Starts on 127.0.0.1 with these handlers by path under the context, and gives its address. */
    static String start(int port, Map<String, HttpHandler> handlers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        handlers.forEach((path, handler) -> server.createContext(CONTEXT + path, handler));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    /** The settings this server issued to its tenants, by key. */
    public static Map<String, String> issued() {
        return DATA.getObject("issued", Map.class);
    }

    /** Sends the answer as JSON, or the error reply when it fails. */
    static void serve(HttpExchange exchange, Callable<JSONObject> answer) throws IOException {
        JSONObject reply;
        try {
            reply = answer.call();
        } catch (Exception e) {
            reply = error("500", "bad request: " + e);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static JSONObject answer(HttpExchange exchange) throws Exception {
        JSONObject content = open(exchange);
        if (content.containsKey("errorCode")) {
            return content;
        }
        String accountId = content.getJSONObject("ThirdAppApplyInfoDto").getString("accountId");
        JSONObject apply = DATA.getJSONObject("applies").getJSONObject(accountId == null ? "" : accountId);
        if (apply != null) {
            return seal(apply.toJSONString(), null);
        }
        JSONObject result = new JSONObject(new TreeMap<>());
        result.put("errorCode", "404");
        result.put("message", "no apply record of account " + accountId);
        result.put("status", false);
        return seal(null, result);
    }

    /**
     * The decrypted content of a request signed for a known account (openApiSign), with a good
     * signature; otherwise the error reply (it has errorCode).
     */
    static JSONObject open(HttpExchange exchange) throws Exception {
        String sign = exchange.getRequestHeaders().getFirst("openApiSign");
        String signCode = issued().get("resourceClientToServer.openApiSign");
        boolean known = DATA.getJSONObject("applies").keySet().stream()
                .anyMatch(account -> SignUtils.HMACSHA256StrByKey(account, signCode).equalsIgnoreCase(sign));
        if (!"5".equals(exchange.getRequestHeaders().getFirst("openApiAuth")) || !known) {
            return error("login.loginWrongAccountException", "the account of openApiSign does not exist.");
        }
        JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                Feature.OrderedField);
        String signature = (String) request.remove("signature");
        if (!sign(request).equalsIgnoreCase(signature)) {
            return error("401", "the signature is wrong.");
        }
        String key = RSAEncrypterUtil.decrypt(request.getString("dgtlEnvlp"), PRIVATE_KEY);
        return JSON.parseObject(
                EncryptorFactory.getEncryptor("AES/GCM/NoPadding").decrypt(request.getString("encryptData"), key, 128));
    }

    /** The signed reply: the text encrypted under a new key in an envelope, or else the result as data. */
    static JSONObject seal(String text, JSONObject result) throws Exception {
        // fields by name, the order in which the client writes its beans again to check the signature
        JSONObject reply = new JSONObject(new TreeMap<>());
        if (text == null) {
            reply.put("data", result);
        } else {
            String randomKey = RandomStringUtils.random(16, 0, 0, true, false, null, RANDOM);
            reply.put("encryptData", EncryptorFactory.getEncryptor("AES/GCM/NoPadding").encrypt(text, randomKey, 128));
            reply.put("dgtlEnvlp", RSAEncrypterUtil.encrypt(randomKey, PRIVATE_KEY));
        }
        reply.put("encrypt", text != null);
        reply.put("sign", true);
        reply.put("signatureNonce", UUID.randomUUID().toString());
        reply.put("timestamp", new SimpleDateFormat(SignUtils.SIGNATUR_TIME_FORMAT).format(new Date()));
        reply.put("signature", sign(reply));
        return reply;
    }

    /** HMAC of the JSON text, then the timestamp, then the nonce, under the issued app secret. */
    private static String sign(JSONObject message) {
        String content = message.toJSONString() + message.getString("timestamp") + message.getString("signatureNonce");
        return SignUtils.HMACSHA256StrByKey(content, issued().get("resourceClientToServer.appSecret"));
    }

    private static Key privateKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(DATA.getString("privateKey"))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject error(String code, String message) {
        JSONObject error = new JSONObject(true);
        error.put("status", false);
        error.put("errorCode", code);
        error.put("errorMsg", message);
        return error;
    }
}
