// Stand-in for an outside server: the cloud API resource service that the cloud-update screen
// reads. It serves, on loopback, POST <ctx>/kapi/v2/open/pub/apiresource/findApiByPage (a page of
// the API summaries that match the codes or ids asked, with the total) and .../findApi (the
// definitions of the APIs asked, as one JSON bundle: the array of their records in the format of
// the export files), from its own data (apiresource.json beside this class). Requests and answers
// go through the same signed and encrypted channel, with the same keys, as ThirdAppApplyServer.
package kd.bos.gateway.res;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.entity.EntityMetadataCache;

public class ApiResourceServer {

    private static final String PATH = "kapi/v2/open/pub/apiresource/";
    private static final JSONArray APIS = ((JSONObject) EntityMetadataCache.readJson("kd/bos/gateway/res/apiresource.json"))
            .getJSONArray("apis");
    private static final List<String> CODES = List.of("isvid", "cloudCode", "appCode", "objCode", "customsortCode");

    /** Starts on 127.0.0.1 (port 0 takes any free port) and gives its address, e.g. http://127.0.0.1:port/ierp/. */
    public static String start(int port) throws IOException {
        return ThirdAppApplyServer.start(port, Map.of(PATH + "findApiByPage", e -> ThirdAppApplyServer.serve(e, () -> answer(e, true)),
                PATH + "findApi", e -> ThirdAppApplyServer.serve(e, () -> answer(e, false))));
    }

    private static JSONObject answer(HttpExchange exchange, boolean page) throws Exception {
        JSONObject content = ThirdAppApplyServer.open(exchange);
        return content.containsKey("errorCode") ? content : ThirdAppApplyServer.seal(JSON.toJSONString(page
                ? findApiByPage(content.getJSONObject("ApiResourceQueryDto")) : findApi(content.getJSONObject("ApiInfoDto"))), null);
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
}
