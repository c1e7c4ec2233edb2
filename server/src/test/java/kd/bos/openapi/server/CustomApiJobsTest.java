/*
 * Calls each kind of published API over HTTP as the user of a separate third-party app: a custom
 * API class, a custom servlet, script APIs, a WSDL and SOAP exchange, and an AI API. signIn()
 * saves jobs_app once and keeps its access token. call() sends that token in the accesstoken
 * header to /kapi/v2/demo_app/ plus the API number. Each test saves a definition built by api()
 * and checks status codes, envelope fields or the raw body.
 */
package kd.bos.openapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gateway.GatewayFilter;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 自定义API、自定义Servlet、脚本API、WSDL与AI接口：以第三方应用用户的 access_token 经http调用
 */
class CustomApiJobsTest {

    /**
     * With the number appended, this prefix matches the urlformat that api() sets.
     */
    private static final String APP = "/kapi/v2/demo_app/";
    private static String token;

    /** 应用的自定义API类 */
    public static class DemoApi {
        /**
         * Both parameters are required, so a missing b is answered with 400 and a message naming
         * b; a negative a returns the E01 failure instead of a sum.
         */
        public CustomApiResult<Map<String, Object>> add(@ApiParam(value = "a", required = true) Integer a,
                                                        @ApiParam(value = "b", required = true) Integer b) {
            return a < 0 ? CustomApiResult.fail("E01", "a < 0") : CustomApiResult.success(Collections.singletonMap("sum", a + b));
        }
    }

    /** 应用的自定义Servlet */
    public static class DemoServlet implements ICustomApiServlet {
        /**
         * Set by each doAction call and read by both parameter getters, so the output echoes the
         * body of that request.
         */
        private String input;

        @Override
        public void doAction(HttpServletRequest request, HttpServletResponse response) {
            try {
                // Reads the whole body as UTF-8 before writing, so the body world gives the reply
                // hello world.
                input = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write(getOutputParameter());
            } catch (IOException e) {
                // Rethrows I/O failures unchecked, because doAction declares no exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getInputParameter() {
            return input;
        }

        @Override
        public String getOutputParameter() {
            return "hello " + input;
        }
    }

    @BeforeAll
    static void signIn() throws Exception {
        TestServer.url("");
        GatewayFilter.bind(null, null);
        token = ApiFixture.accessToken(ApiFixture.createApp("jobs_app"));
    }

    /**
     * Returns the first element of the save result; the script test uses it as the id of the
     * referenced API.
     */
    private static Object save(DynamicObject object) {
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }

    /** 已发布的接口定义，地址为 /v2/demo_app/{number} */
    private static DynamicObject api(String entity, String number, String type) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject(entity);
        api.set("number", number);
        api.set("apiservicetype", type);
        // Sets the app reference by its id, 2001, the same app whose demo_app name the URL
        // carries.
        api.set("appid_id", "2001");
        api.set("urlformat", "/v2/demo_app/" + number);
        api.set("status", "B");
        return api;
    }

    private static HttpResponse<String> call(String number, String body) throws Exception {
        return TestServer.send("POST", APP + number, body, "accesstoken", token, "Content-Type", "application/json");
    }

    @Test
    void customApiBindsValidatesAndAnswers() throws Exception {
        DynamicObject api = api("openapi_apilist", "jobs_add", "2");
        api.set("classname", DemoApi.class.getName());
        api.set("methodname", "add");
        save(api);
        // b arrives as the string 2 and is bound to Integer, so the sum is 3.
        JSONObject result = TestServer.json(call("jobs_add", "{\"a\":1,\"b\":\"2\"}"));
        assertTrue(result.getBooleanValue("status"));
        assertEquals(3, result.getJSONObject("data").getIntValue("sum"));

        HttpResponse<String> response = call("jobs_add", "{\"a\":1}");
        result = TestServer.json(response);
        assertEquals(400, response.statusCode());
        assertEquals("b 不能为空", result.getString("message"));

        result = TestServer.json(call("jobs_add", "{\"a\":-1,\"b\":2}"));
        assertFalse(result.getBooleanValue("status"));
        assertEquals("E01", result.getString("errorCode"));
        assertEquals("a < 0", result.getString("message"));
    }

    @Test
    void customServletAnswersOnlyWhenAllowed() throws Exception {
        DynamicObject api = api("openapi_apilist", "jobs_servlet", "4");
        api.set("classname", DemoServlet.class.getName());
        save(api);
        // isallowservletapi gates servlet APIs: true passes the raw body through and returns the
        // servlet's plain text, while false gives 406 with a JSON message.
        ApiFixture.setSysParameter("isallowservletapi", "true");
        HttpResponse<String> response = call("jobs_servlet", "world");
        assertEquals(200, response.statusCode());
        assertEquals("hello world", response.body());

        ApiFixture.setSysParameter("isallowservletapi", "false");
        response = call("jobs_servlet", "world");
        assertEquals(406, response.statusCode());
        assertTrue(TestServer.json(response).getString("message").contains("CustomServletAPI is not allowed."));
    }

    @Test
    void scriptApiRunsWithParamsAndReferencesWithinItsTimeLimit() throws Exception {
        DynamicObject add = api("openapi_apilist", "jobs_ref_add", "2");
        add.set("classname", DemoApi.class.getName());
        add.set("methodname", "add");
        Object addId = save(add);
        DynamicObject script = api("openapi_scriptapi", "jobs_script", "3");
        // The script sees body fields a and b as variables and the referenced API under the alias
        // add; with a=1 and b=2 it returns sum 3 and twice 3*2=6.
        script.set("prescript_tag", "var sum = a + b;\nreturn {sum: sum, twice: add({a: a, b: b}).sum * 2};");
        DynamicObject resource = script.getDynamicObjectCollection("resourceentity").addNew();
        // Refers to the custom API saved above by the id its save returned.
        resource.set("res_ref_id", addId);
        resource.set("res_alias", "add");
        save(script);
        JSONObject result = TestServer.json(call("jobs_script", "{\"a\":1,\"b\":2}"));
        assertTrue(result.getBooleanValue("status"));
        assertEquals(3, result.getJSONObject("data").getIntValue("sum"));
        assertEquals(6, result.getJSONObject("data").getIntValue("twice"));

        DynamicObject expr = api("openapi_scriptapi", "jobs_expr", "3");
        // The value of a bare expression becomes data: a=2, b=3 gives 6.
        expr.set("prescript_tag", "a * b");
        save(expr);
        assertEquals(6, TestServer.json(call("jobs_expr", "{\"a\":2,\"b\":3}")).getIntValue("data"));

        DynamicObject error = api("openapi_scriptapi", "jobs_error", "3");
        error.set("prescript_tag", "var x = 1;\nthrow new Error('boom');");
        save(error);
        HttpResponse<String> response = call("jobs_error", "{}");
        assertEquals(500, response.statusCode());
        assertEquals("脚本错误（第2行）：Error: boom", TestServer.json(response).getString("message"));

        DynamicObject loop = api("openapi_scriptapi", "jobs_loop", "3");
        // The endless loop still ends in the timeout error, so the catch branch never gets to
        // return caught.
        loop.set("prescript_tag", "try { while (true) {} } catch (e) { return 'caught'; }");
        save(loop);
        // Lowers the script time limit to 300 ms for this call; the finally clears the property
        // again for other tests.
        System.setProperty("OpenApi.ScriptTimeout", "300");
        try {
            response = call("jobs_loop", "{}");
        } finally {
            System.clearProperty("OpenApi.ScriptTimeout");
        }
        assertEquals(500, response.statusCode());
        assertEquals("脚本执行超时（300毫秒）。", TestServer.json(response).getString("message"));
    }

    @Test
    void wsdlNamesTheOperationAndSoapCallsGetSoapAnswers() throws Exception {
        DynamicObject api = api("openapi_apilist", "jobs_soap", "2");
        api.set("classname", DemoApi.class.getName());
        api.set("methodname", "add");
        String namespace = CustomApiUtil.getNameSpace("demo_app", DemoApi.class.getName());
        api.set("namespace", namespace);
        // SOAP element names: add wraps the request and addResponse wraps the reply.
        api.set("wsinputparam", "add");
        api.set("wsoutputparam", "addResponse");
        save(api);
        // Adding ?wsdl to the API URL returns a WSDL that declares the add operation.
        HttpResponse<String> response = TestServer.send("GET", APP + "jobs_soap?wsdl", null, "accesstoken", token);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("targetNamespace=\"http://server.openapi.bos.kd/\""));
        assertTrue(response.body().contains("<wsdl:operation name=\"add\">"));

        // The kapi prefix is bound to the API's namespace and the body wraps a and b in an add
        // element; the reply is text/xml with the sum inside addResponse.
        response = TestServer.send("POST", APP + "jobs_soap", "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:kapi=\"" + namespace + "\"><soapenv:Body><kapi:add><a>1</a><b>2</b></kapi:add></soapenv:Body></soapenv:Envelope>",
                "accesstoken", token, "Content-Type", "text/xml;charset=UTF-8", "SOAPAction", "\"\"");
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        assertTrue(response.body().contains("<kapi:addResponse>"), response.body());
        assertTrue(response.body().contains("<sum>3</sum>"), response.body());
    }

    @Test
    void aiApiAnswersThroughThePipeline() throws Exception {
        // Service type 1 with no class or method still answers through the pipeline with errorCode
        // 0.
        save(api("openapi_apilist", "jobs_ai", "1"));
        HttpResponse<String> response = call("jobs_ai", "{\"question\":\"hi\"}");
        assertEquals(200, response.statusCode());
        assertEquals("0", TestServer.json(response).getString("errorCode"));
    }
}
