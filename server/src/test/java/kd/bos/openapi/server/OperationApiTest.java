/*
 * Builds operation API definitions for demo_bill directly as openapi_apilist entities, calls them
 * over HTTP with a third-party app's token, and checks both the JSON answer and the stored bills.
 * signIn creates the app, the token and one shared save API. api builds a fresh definition per
 * call, numbered from the static seq, so each test gets its own endpoint. bill builds request
 * rows, call posts them and checks the status, and load reads a bill back by billno.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 标准操作接口经http调用：接口定义由测试建在 openapi_apilist 上（演示订单 demo_bill），以第三方应用用户的令牌调用
 */
class OperationApiTest {

    /**
     * Token of optest_app, sent in the accesstoken header of every call.
     */
    private static String token;
    /**
     * Shared save API allowing at most 4 entry rows per request, set through the maxsaveentrysize
     * ext row.
     */
    private static String saveUrl;
    /**
     * Never reset, so numbering continues across tests and URLs and numbers do not collide within
     * a run.
     */
    private static int seq;

    @BeforeAll
    static void signIn() throws Exception {
        TestServer.url("");
        token = ApiFixture.accessToken(ApiFixture.createApp("optest_app"));
        saveUrl = api("demo_bill", "save", it -> ext(it, "maxsaveentrysize", "4"));
    }

    @Test
    void saveCreatesUpdatesByUniqueKeysAndRefusesBadData() throws Exception {
        // Each bill here has goods g1 and g2, so entries carry qty 1 and 2.
        JSONObject result = call(saveUrl, Map.of("data", List.of(bill("S-1", "C001", "g1", "g2"), bill("S-2", "C002", "g1", "g2"))), 200);
        assertEquals(2, result.getJSONObject("data").getIntValue("successCount"));
        assertEquals(0, result.getJSONObject("data").getIntValue("failCount"));
        assertEquals(2, result.getJSONObject("data").getJSONArray("result").size());
        assertEquals("C002", load("S-2").getDynamicObject("customer").getString("number"));
        // The mixed batch answers 400 yet still saves S-6; only C999 fails, and its error sits at
        // result index 1, its place in the input.
        JSONObject mixed = call(saveUrl, Map.of("data", List.of(bill("S-6", "C001"), bill("S-7", "C999"))), 400).getJSONObject("data");
        assertEquals(List.of(1, 1), List.of(mixed.getIntValue("successCount"), mixed.getIntValue("failCount")));
        assertEquals("number 为 C999 的 demo_customer 不存在。", mixed.getJSONArray("result").getJSONObject(1).getJSONArray("errors").get(0));

        // A single object instead of a list: S-1 matches the stored bill by billno and goods g2
        // matches its row, so the name changes and qty becomes 7 while the row count stays 2.
        call(saveUrl, Map.of("data", Map.of("billno", "S-1", "name", "changed", "entries", List.of(Map.of("goods", "g2", "qty", 7)))), 200);
        DynamicObject bill = load("S-1");
        assertEquals("changed", bill.getString("name"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals(7, rows.get(1).getInt("qty"));

        // S-3 has 3 rows and S-4 has 2; neither exceeds 4 alone, but together they make 5, so the
        // limit counts entry rows across the whole request.
        JSONObject refused = call(saveUrl, Map.of("data", List.of(bill("S-3", "C001", "g1", "g2", "g3"), bill("S-4", "C001", "g1", "g2"))), 400);
        assertEquals("demo_bill 分录数量超过 4 (最大限制条数)。", refused.getString("message"));
        assertEquals("参数【billno】必填。", call(saveUrl, Map.of("data", Map.of("name", "x")), 400).getString("message"));
        // The type error fails the bill before saving: failCount is 1 and no S-5 is stored.
        JSONObject wrongType = call(saveUrl, Map.of("data", Map.of("billno", "S-5", "amount", "abc")), 400);
        assertEquals("参数【amount】的类型为 BigDecimal，而传入值不能转换为该类型。", wrongType.getString("message"));
        assertEquals(1, wrongType.getJSONObject("data").getIntValue("failCount"));
        assertEquals(null, load("S-5"));
    }

    @Test
    void queryFiltersPagesAndSortsRowsByResponseNames() throws Exception {
        // Q-3 has two entry rows, so its second row has goods g2.
        call(saveUrl, Map.of("data", List.of(bill("Q-1", "C001", "g1"), bill("Q-2", "C002", "g1"), bill("Q-3", "C001", "g1", "g2"))), 200);
        // Sorting billno desc gives Q-3, Q-2, Q-1, so page 1 of size 2 starts with Q-3 and page 2
        // holds only Q-1.
        String url = api("demo_bill", "query", it -> it.set("order_by_hide", "billno desc"));
        // "none" matches no bill, so totalCount stays 3.
        Map<String, Object> filter = Map.of("billno", List.of("Q-1", "Q-2", "Q-3", "none"));
        JSONObject page = call(url, Map.of("data", filter, "pageSize", 2), 200).getJSONObject("data");
        assertEquals(3, page.getIntValue("totalCount"));
        assertFalse(page.getBooleanValue("lastPage"));
        JSONObject first = page.getJSONArray("rows").getJSONObject(0);
        // Response names apply: billno comes back as number and customer.number as
        // customer_number.
        assertEquals("Q-3", first.getString("number"));
        assertEquals("C001", first.getString("customer_number"));
        assertEquals("g2", first.getJSONArray("entries").getJSONObject(1).getString("goods"));
        page = call(url, Map.of("data", filter, "pageSize", 2, "pageNo", 2), 200).getJSONObject("data");
        assertTrue(page.getBooleanValue("lastPage"));
        assertEquals("Q-1", page.getJSONArray("rows").getJSONObject(0).getString("number"));

        JSONObject wrongType = call(url, Map.of("data", Map.of("billno", "*", "amount", "abc"), "pageSize", 2), 400);
        assertEquals("参数【amount】的类型为 BigDecimal，而传入值不能转换为该类型。", wrongType.getString("message"));
        assertEquals("页大小pageSize不能为空。", call(url, Map.of("data", filter), 400).getString("message"));
        // The maximum page size is read from an openapi_common_config row, deleted again in
        // finally so other tests do not see it.
        ApiFixture.setSysParameter("api_query_maxpagesize", "50");
        try {
            assertEquals("页大小pageSize的取值范围是[1, 50]的正整数。", call(url, Map.of("data", filter, "pageSize", 51), 400).getString("message"));
        } finally {
            DeleteServiceHelper.delete("openapi_common_config", new QFilter("common_key", "=", "api_query_maxpagesize").toArray());
        }
    }

    @Test
    void statusOperationsCountEachBill() throws Exception {
        call(saveUrl, Map.of("data", List.of(bill("T-1", "C001", "g1"), bill("T-2", "C001", "g1"))), 200);
        Map<String, Object> both = Map.of("data", Map.of("billno", List.of("T-1", "T-2")));
        // Auditing T-1 before it is submitted fails and reports errors for that bill.
        JSONObject audit = call(api("demo_bill", "audit", null), Map.of("data", Map.of("billno", List.of("T-1"))), 400).getJSONObject("data");
        assertEquals(1, audit.getIntValue("failCount"));
        assertFalse(audit.getJSONArray("result").getJSONObject(0).getJSONArray("errors").isEmpty());

        // Both are submitted and T-2 is then unsubmitted, so the second audit passes only T-1: C
        // for T-1, A for T-2.
        assertEquals(2, call(api("demo_bill", "submit", null), both, 200).getJSONObject("data").getIntValue("successCount"));
        call(api("demo_bill", "unsubmit", null), Map.of("data", Map.of("billno", List.of("T-2"))), 200);
        audit = call(api("demo_bill", "audit", null), both, 400).getJSONObject("data");
        assertEquals(2, audit.getIntValue("totalCount"));
        assertEquals(1, audit.getIntValue("successCount"));
        assertEquals("C", load("T-1").getString("billstatus"));
        assertEquals("A", load("T-2").getString("billstatus"));
        // This answers 400 since T-2 was never audited, yet T-1 is returned to status A.
        call(api("demo_bill", "unaudit", null), both, 400);
        assertEquals("A", load("T-1").getString("billstatus"));

        String delete = api("demo_bill", "delete", null);
        // Delete also carries the required billno check, so an empty data object is refused.
        assertEquals("参数【billno】必填。", call(delete, Map.of("data", Map.of()), 400).getString("message"));
        assertEquals(2, call(delete, both, 200).getJSONObject("data").getIntValue("successCount"));
        assertEquals(null, load("T-1"));
    }

    @Test
    void appendAndDeleteEntryRowsOfABill() throws Exception {
        call(saveUrl, Map.of("data", bill("E-1", "C001", "g1", "g2")), 200);
        // appendentryrows adds g3 after g1 and g2 on the bill matched by E-1.
        call(api("demo_bill", "appendentryrows", null), Map.of("data", bill("E-1", null, "g3")), 200);
        // deleteentryrows removes the row with goods g1, leaving g2 then g3.
        call(api("demo_bill", "deleteentryrows", null), Map.of("data", bill("E-1", null, "g1")), 200);
        DynamicObjectCollection rows = load("E-1").getDynamicObjectCollection("entryentity");
        assertEquals(List.of("g2", "g3"), List.of(rows.get(0).getString("goods"), rows.get(1).getString("goods")));
    }

    @Test
    void savePluginChangesDataAndMissingOperationIsRefused() throws Exception {
        // hiddenplugin holds a JSON list of plugin class names with their types; getName gives the
        // binary name of this nested public static class.
        String url = api("demo_bill", "save", it -> ext(it, "hiddenplugin",
                JSON.toJSONString(List.of(Map.of("className", UpperNamePlugin.class.getName(), "types", List.of("ApiPlugin"))))));
        call(url, Map.of("data", Map.of("billno", "P-1", "name", "abc", "customer_number", "C001")), 200);
        assertEquals("ABC", load("P-1").getString("name"));

        // The definition saves for demo_customer, but the call is refused because that object has
        // no audit operation.
        JSONObject refused = call(api("demo_customer", "audit", null), Map.of("data", Map.of("billno", List.of("P-1"))), 400);
        assertEquals("demo_customer 业务对象未配置审核操作。", refused.getString("message"));
    }

    /**
     * 保存插件：名称转为大写
     */
    public static class UpperNamePlugin implements ApiSavePlugin {
        @Override
        public List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> dataList) {
            // Rows without a name, or with a null one, are left unchanged.
            dataList.forEach(it -> it.computeIfPresent("name", (k, v) -> v.toString().toUpperCase()));
            // The same list is returned, changed in place.
            return dataList;
        }
    }

    private static Map<String, Object> bill(String billno, String customer, String... goods) {
        // A JSONObject rather than Map.of, because customer may be null and Map.of rejects null
        // values.
        JSONObject bill = new JSONObject();
        bill.put("billno", billno);
        bill.put("customer_number", customer);
        JSONArray entries = new JSONArray();
        for (int i = 0; i < goods.length; i++) {
            // qty counts from 1 in goods order, e.g. g1, g2 give qty 1 and 2.
            entries.add(Map.of("goods", goods[i], "qty", i + 1));
        }
        bill.put("entries", entries);
        return bill;
    }

    private static DynamicObject load(String billno) {
        // null when no bill has that billno, which tests use to show that nothing was saved or
        // that a bill was deleted.
        DynamicObject found = QueryServiceHelper.queryOne("demo_bill", "id", new QFilter[]{new QFilter("billno", "=", billno)});
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.get("id"), "demo_bill");
    }

    /**
     * 以令牌调用接口，status 为期望的http状态
     */
    private static JSONObject call(String url, Map<String, Object> body, int status) throws Exception {
        // Posts JSON with the app token to /kapi plus the API URL.
        HttpResponse<String> response = TestServer.send("POST", "/kapi" + url, JSON.toJSONString(body),
                "Content-Type", "application/json", "accesstoken", token);
        // A status mismatch fails with the response body as the message.
        assertEquals(status, response.statusCode(), response.body());
        return TestServer.json(response);
    }

    /**
     * 业务对象上某操作的接口，返回其地址。请求参数：billno（单据头候选键、必录，条件 billno in 参数值）、name、amount、
     * customer_number（customer.number）、entries（分录 entryentity：goods 为行候选键、qty）；响应参数同名，billno 为 number
     */
    private static String api(String formId, String op, Consumer<DynamicObject> more) {
        // Pre-increment, so the first API built gets suffix 1, e.g. signIn's save API is
        // /v2/optest/save1.
        String url = "/v2/optest/" + op + (++seq);
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", "optest_" + op + seq);
        api.set("apiservicetype", "0");
        api.set("bizobject", formId);
        api.set("operation", op);
        api.set("urlformat", url);
        // Status "B" is stored directly, so the API is usable without the card's publish step.
        api.set("status", "B");
        // The same tree is written twice, once for the request and once for the response, where
        // billno is exposed as number.
        for (String side : new String[]{"", "resp"}) {
            // must and is_unique_key are passed for both sides, but param applies them only to
            // request rows.
            param(api, side, 0, side.isEmpty() ? "billno" : "number", "billno", "String", "must", "1", "is_unique_key", true);
            param(api, side, 0, "name", "name", "String");
            param(api, side, 0, "amount", "amount", "BigDecimal");
            param(api, side, 0, "customer_number", "customer.number", "String");
            // The entries row id becomes the pid of the goods and qty rows, making a two-level
            // tree.
            long entries = param(api, side, 0, "entries", "entryentity", "Entries");
            param(api, side, entries, "goods", "entryentity.goods", "String", "is_unique_key", true);
            param(api, side, entries, "qty", "entryentity.qty", "BigDecimal");
        }
        // One filter row, billno IN the values of request parameter billno, which is how query,
        // status and delete calls pick their bills.
        DynamicObject filter = api.getDynamicObjectCollection("filter_entity").addNew();
        filter.set("filter_column", "billno");
        filter.set("filter_compare", "IN");
        filter.set("filter_value", "billno");
        // more runs after the defaults, so it can add ext rows or override fields before the
        // single save.
        if (more != null) {
            more.accept(api);
        }
        SaveServiceHelper.save(new DynamicObject[]{api});
        return url;
    }

    /**
     * 一行请求（side 为 ""）或响应（"resp"）参数，返回行id；bodyFlags 为只有请求参数才有的字段名与值
     */
    private static long param(DynamicObject api, String side, long pid, String name, String prop, String type, Object... bodyFlags) {
        // Request and response rows live in different collections with differently prefixed
        // fields, e.g. body_level and paramname against resp_level and respparamname.
        DynamicObject row = api.getDynamicObjectCollection(side.isEmpty() ? "bodyentryentity" : "respentryentity").addNew();
        String prefix = side.isEmpty() ? "body" : side;
        row.set("pid", pid);
        // Level 1 for top rows (pid 0), level 2 for children of an entries row.
        row.set(prefix + "_level", pid == 0 ? 1 : 2);
        row.set(side + "paramname", name);
        row.set(side.isEmpty() ? "objpropname" : "respobjpropname", prop);
        row.set(side + "paramtype", type);
        if ("Entries".equals(type)) {
            row.set(prefix + "_data_model", "EntryProp");
        }
        // side.isEmpty() in the loop condition skips all flags for response rows; flags come as
        // name/value pairs.
        for (int i = 0; side.isEmpty() && i < bodyFlags.length; i += 2) {
            row.set((String) bodyFlags[i], bodyFlags[i + 1]);
        }
        // The new row's id is returned so child rows can point at it as pid.
        return row.getLong("id");
    }

    private static void ext(DynamicObject api, String key, String value) {
        // Adds one ext key/value row, used here for maxsaveentrysize and hiddenplugin.
        DynamicObject row = api.getDynamicObjectCollection("extentity").addNew();
        row.set("ext_key", key);
        row.set("ext_value", value);
    }
}
