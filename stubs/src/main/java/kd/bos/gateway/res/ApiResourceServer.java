// Stand-in for an outside server: the cloud API resource service that the cloud-update screen
// reads. It serves, on loopback, POST <ctx>/kapi/v2/open/pub/apiresource/findApiByPage (a page of
// the API summaries that match the codes or ids asked, with the total) and .../findApi (the
// definitions of the APIs asked, as one JSON bundle: the array of their records in the format of
// the export files), from its own data (apiresource.json beside this class). Requests and answers
// go through the same signed and encrypted channel, with the same keys, as ThirdAppApplyServer.
package kd.bos.gateway.res;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiResourceServer {

    private static final String CONTEXT = "/ierp/";
    private static final String PATH = CONTEXT + "kapi/v2/open/pub/apiresource/";
    private static final JSONArray APIS = read();
    private static final List<String> CODES = List.of("isvid", "cloudCode", "appCode", "objCode", "customsortCode");

    /** Starts on 127.0.0.1 (port 0 takes any free port) and gives its address, e.g. http://127.0.0.1:port/ierp/. */
    public static String start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH + "findApiByPage", e -> handle(e, true));
        server.createContext(PATH + "findApi", e -> handle(e, false));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    private static void handle(HttpExchange exchange, boolean page) throws IOException {
        JSONObject reply;
        try {
            JSONObject content = ThirdAppApplyServer.open(exchange);
            reply = content.containsKey("errorCode") ? content : ThirdAppApplyServer.seal(JSON.toJSONString(page
                    ? findApiByPage(content.getJSONObject("ApiResourceQueryDto")) : findApi(content.getJSONObject("ApiInfoDto"))), null);
        } catch (Exception e) {
            reply = ThirdAppApplyServer.error("500", "bad request: " + e);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The APIs whose codes equal the given ones and whose id is in apiIdList when given. */
    private static List<JSONObject> match(JSONObject condition) {
        JSONObject c = condition == null ? new JSONObject() : condition;
        JSONArray ids = c.getJSONArray("apiIdList");
        return APIS.stream().map(a -> (JSONObject) a)
                .filter(a -> CODES.stream().allMatch(k -> c.getString(k) == null || c.getString(k).equals(a.getString(k))))
                .filter(a -> ids == null || ids.stream().anyMatch(id -> String.valueOf(id).equals(a.getString("apiId"))))
                .collect(Collectors.toList());
    }

    private static JSONObject findApiByPage(JSONObject request) {
        List<JSONObject> found = match(request.getJSONObject("data"));
        int size = request.getIntValue("pageSize") <= 0 ? 20 : request.getIntValue("pageSize");
        int from = Math.min(found.size(), (Math.max(request.getIntValue("pageNo"), 1) - 1) * size);
        JSONArray list = new JSONArray();
        found.subList(from, Math.min(found.size(), from + size)).forEach(a -> {
            JSONObject item = (JSONObject) a.clone();
            item.remove("api");
            list.add(item);
        });
        return new JSONObject(true).fluentPut("apiList", list).fluentPut("totalCount", found.size());
    }

    private static JSONObject findApi(JSONObject request) {
        JSONArray bundle = new JSONArray();
        match(new JSONObject().fluentPut("apiIdList", request.getJSONArray("apiIdList"))).forEach(a -> bundle.add(a.get("api")));
        return new JSONObject().fluentPut("apiDataList", bundle.isEmpty() ? Collections.emptyList() : List.of(bundle.toJSONString()));
    }

    private static JSONArray read() {
        try (InputStream in = ApiResourceServer.class.getResourceAsStream("apiresource.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("apis");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
