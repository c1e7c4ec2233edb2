/*
 * Checks how api_log_level shapes call logs for an operation API with masking on. For each level,
 * the test sets the level, sends one request to a URL of its own and reads back the
 * openapi_log_data rows for that URL. Level none writes no row, summary stores no request, detail
 * stores a masked request and the response, and full moves the request into openapi_log_detail.
 * The calls also add up in openapi_statdata, and the level goes back to summary afterwards.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * 调用日志按 api_log_level 记录，请求按脱敏规则记录；调用累计接口统计
 */
class ApiLogTest {

    /**
     * Request body with a single phone value, which the privacy rule registered below masks in
     * stored logs.
     */
    private static final String PHONE = "{\"data\":{\"phone\":\"13812345678\"}}";

    @Test
    void logFollowsLevelMasksAndCountsStats() throws Exception {
        // 脱敏只用于操作API的保存与查询
        DynamicObject api = ApiFixture.saveApi("pipe_log", "/v2/test/log/{level}", "0", "1");
        api.set("bizobject_id", "demo_customer");
        api.set("operation", "save");
        api.set("isdesensitize", true);
        DynamicObject param = api.getDynamicObjectCollection("bodyentryentity").addNew();
        param.set("paramname", "phone");
        param.set("objpropname", "phone");
        SaveServiceHelper.save(new DynamicObject[]{api});
        // Masking rule for demo_customer.phone; together with isdesensitize and the body parameter
        // mapped to phone, it makes logged requests show the value masked.
        PrivacyCenterServiceHelper.addRule("demo_customer", "phone");
        try {
            assertEquals(0, log("none").size());
            assertTrue(StringUtils.isEmpty(log("summary").get(0).getString("request")));

            DynamicObject detail = log("detail").get(0);
            // The stored request keeps the first and last digit and stars the nine between them;
            // the message argument prints the stored text if the check fails.
            assertTrue(detail.getString("request").contains("1*********8"), detail.getString("request"));
            assertFalse(detail.getString("request").contains("13812345678"));
            assertTrue(detail.getString("response").contains("\"errorCode\""));

            DynamicObject full = log("full").get(0);
            assertTrue(StringUtils.isEmpty(full.getString("request")));
            DynamicObject fullDetail = QueryServiceHelper.queryOne("openapi_log_detail", "request",
                    new QFilter[]{new QFilter("logid", "=", full.getLong("id"))});
            assertTrue(fullDetail.getString("request").contains("1*********8"));
        } finally {
            // Reset in finally, so a failed assertion does not leave full logging on for later
            // tests.
            ApiFixture.setSysParameter("api_log_level", "summary");
        }
        DynamicObject stat = QueryServiceHelper.queryOne("openapi_statdata", "count",
                new QFilter[]{new QFilter("apiid", "=", api.getPkValue())});
        // Each of the four calls made through log(), the one at level none included, adds one to
        // the statistics count.
        assertEquals(4, stat.getInt("count"));

        // 数据中有字符串数组时也记录日志
        ApiFixture.setSysParameter("api_log_level", "detail");
        try {
            // A body that also carries a string array must still give exactly one log row at
            // detail level.
            ApiFixture.call("POST", "/v2/test/log/tags", "{\"data\":{\"phone\":\"13812345678\",\"tags\":[\"a\"]}}",
                    "Content-Type", "application/json");
        } finally {
            ApiFixture.setSysParameter("api_log_level", "summary");
        }
        assertEquals(1, QueryServiceHelper.query("openapi_log_data", "id",
                new QFilter[]{new QFilter("url", "=", "/v2/test/log/tags")}).size());
    }

    /**
     * The level is set before the call, and each level has its own URL, so the query sees only the
     * row of that call.
     */
    private static DynamicObjectCollection log(String level) throws Exception {
        ApiFixture.setSysParameter("api_log_level", level);
        ApiFixture.call("POST", "/v2/test/log/" + level, PHONE, "Content-Type", "application/json");
        return QueryServiceHelper.query("openapi_log_data", "id,request,response",
                new QFilter[]{new QFilter("url", "=", "/v2/test/log/" + level)});
    }
}
