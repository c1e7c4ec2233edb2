/*
 * Runs API test cases from the test case list against the running server and writes one test
 * record per case. A custom API that adds two integers is saved once before any test. testCase
 * builds cases on that API with body parameters, an expected HTTP code and response rules.
 * Clicking dotest sends the selected cases, and the tests read the records back to check the
 * result, fail reason, status and request parameters. Toolbar items open a case's record or its
 * API, and deleting cases removes their records as well.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * API测试用例列表：对运行中的服务执行用例，写测试记录并判断断言规则
 */
class TestCaseListTest {

    /** 被测的自定义API */
    public static class CaseApi {
        /**
         * Puts the sum of a and b in the data; with a=1 and b=2, as every case here sends, the sum
         * is 3.
         */
        public CustomApiResult<Map<String, Object>> caseSum(@ApiParam("a") Integer a, @ApiParam("b") Integer b) {
            return CustomApiResult.success(Map.of("sum", a + b));
        }
    }

    private static DynamicObject api;

    @BeforeAll
    static void start() throws Exception {
        // contextUrl is set to the test server's address before any case runs.
        System.setProperty("domain.contextUrl", TestServer.url(""));
        GatewayFilter.bind(null, null);
        RequestContext.get().setCurrUserId(1L);
        api = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
        api.set("number", "caseSum");
        api.set("appid_id", 2001L);
        api.set("classname", CaseApi.class.getName());
        api.set("methodname", "caseSum");
        api.set("urlformat", "/v2/isv/demo_app/caseSum");
        SaveServiceHelper.save(new DynamicObject[]{api});
    }

    /** 参数方式请求体 a、b 的用例 */
    private static DynamicObject testCase(String number, String... mustContain) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("openapi_testcase");
        c.set("number", number);
        c.set("api", api.getPkValue());
        c.set("bd_type", "1");
        // Each body row is a key and a value, and the record later shows them as the JSON object
        // {"a":"1","b":"2"}.
        for (String[] kv : new String[][]{{"a", "1"}, {"b", "2"}}) {
            DynamicObject row = c.getDynamicObjectCollection("bodyentryentity").addNew();
            row.set("paramkey", kv[0]);
            row.set("paramvalue", kv[1]);
        }
        DynamicObject code = c.getDynamicObjectCollection("httpcodeentryentity").addNew();
        code.set("httpcode", "200");
        code.set("ishttpcodecheck", true);
        // Each key given must appear in the response; adding "missing" makes that case fail.
        for (String key : mustContain) {
            DynamicObject rule = c.getDynamicObjectCollection("responsebody").addNew();
            rule.set("respkey", key);
            rule.set("mustcontain", true);
        }
        // Every case also requires errorCode to equal "0".
        DynamicObject rule = c.getDynamicObjectCollection("responsebody").addNew();
        rule.set("respkey", "errorCode");
        rule.set("contentcheck", true);
        rule.set("comparetype", "=");
        rule.set("ex_results", "0");
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    private static DynamicObject record(Object caseId) {
        // Loads the single record of a case, with only the fields the assertions read.
        return BusinessDataServiceHelper.loadSingle("openapi_test_record", "billno,testresult,testfailreason,httpstatus,requestparam",
                new QFilter[]{new QFilter("testcase", "=", caseId)});
    }

    @Test
    void runsCasesAgainstTheServerAndJudgesTheirRules() {
        Object pass = testCase("case_pass", "sum").getPkValue();
        Object fail = testCase("case_fail", "sum", "missing").getPkValue();
        FormHost list = FormHost.openList("openapi_testcase_list", "openapi_testcase");
        list.clickItem("dotest");
        list.selectRows(pass, fail).clickItem("apidata");
        // dotest with no row selected gives the first tip; apidata with two rows selected gives
        // the second because it needs exactly one. Neither asks for confirmation.
        assertEquals(List.of("请勾选测试用例。", "请勾选1条测试用例。"), list.messages("tip"));
        assertNull(list.confirmMessage());

        list.clickItem("dotest");
        // Both rows are still selected from the apidata click, so this run covers both cases; a
        // confirmation, if shown, is answered Yes.
        if (list.confirmMessage() != null) {
            list.answer(MessageBoxResult.Yes);
        }
        assertEquals(List.of("调用成功。", "调用成功。"), list.messages("success"), list.messages().toString());
        DynamicObject passed = record(pass);
        // The passing record has a billno made of the case number plus _record, result "0", the
        // pass text as its reason, and HTTP status 200.
        assertEquals(List.of("case_pass_record", "0", "通过", 200), List.of(passed.getString("billno"), passed.getString("testresult"),
                passed.getString("testfailreason"), passed.getInt("httpstatus")));
        assertEquals(Map.of("a", "1", "b", "2"), com.alibaba.fastjson.JSON.parseObject(passed.getString("requestparam")));
        DynamicObject failed = record(fail);
        assertEquals("1", failed.getString("testresult"));
        // The failing case gets result "1" and a reason that names the missing key, and the case's
        // own testrecord field becomes "1".
        assertTrue(failed.getString("testfailreason").contains("参数名：missing不存在"), failed.getString("testfailreason"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(fail, "openapi_testcase").getString("testrecord"));

        list.selectRows(pass).clickItem("testrecord");
        // With one case selected, testrecord opens that case's record.
        assertEquals(passed.getPkValue(), ((kd.bos.base.BaseShowParameter) list.child().view().getFormShowParameter()).getPkId());
        list.clickItem("apidata");
        // apidata with one case selected opens the custom API card the case tests.
        assertEquals(List.of("openapi_customapi", "caseSum"), List.of(list.child().view().getFormId(), list.child().value("number")));

        list.selectRows(pass, fail).clickItem("tbldel");
        // Deleting the cases also deletes their test records.
        assertFalse(QueryServiceHelper.exists("openapi_test_record", new QFilter[]{new QFilter("testcase", "in", List.of(pass, fail))}));
        assertFalse(QueryServiceHelper.exists("openapi_testcase", new QFilter[]{new QFilter("id", "in", List.of(pass, fail))}));
    }

    /** GET 用例：每个URL参数都带上，值相同的也是 */
    @Test
    void getCaseSendsEveryUrlParameter() {
        DynamicObject get = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");
        get.set("number", "caseSumGet");
        get.set("appid_id", 2001L);
        get.set("classname", CaseApi.class.getName());
        get.set("methodname", "caseSum");
        // httpmethod "0" makes this a GET API, so the case sends URL parameters and no body.
        get.set("httpmethod", "0");
        get.set("urlformat", "/v2/isv/demo_app/caseSumGet");
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("openapi_testcase");
        c.set("number", "case_get");
        c.set("api", get);
        for (String key : new String[]{"a", "b"}) {
            DynamicObject row = c.getDynamicObjectCollection("urlparamentryentity").addNew();
            row.set("urlparamkey", key);
            row.set("urlparamvalue", "1");
        }
        SaveServiceHelper.save(new DynamicObject[]{get, c});
        FormHost list = FormHost.openList("openapi_testcase_list", "openapi_testcase");
        list.selectRows(c.getPkValue()).clickItem("dotest");
        if (list.confirmMessage() != null) {
            list.answer(MessageBoxResult.Yes);
        }
        // Both parameters are sent in order even though their values are equal, giving a=1&b=1.
        assertEquals("a=1&b=1", record(c.getPkValue()).getString("requestparam"));
    }
}
