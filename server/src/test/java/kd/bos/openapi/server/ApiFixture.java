/*
 * Builds shared test data and makes authenticated calls against the test server. It saves a
 * third-party app that may call every API, trades the app's number and secret for an app token and
 * then an access token through two login endpoints, and adds that token as a header to requests
 * under /kapi. It also saves API definitions and system parameters, reads entry columns from a
 * form card, and writes the connection parameters the resource server issued. The default app's
 * token and the connection rows are created once and remembered in static fields, behind
 * synchronized methods.
 */
package kd.bos.openapi.server;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.host.FormHost;
import kd.bos.gateway.res.ThirdAppApplyServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：第三方应用与其访问令牌、接口定义（openapi_apilist）、系统参数（openapi_common_config）、资源服务器的连接参数
 */
public final class ApiFixture {

    private static final String APP = "pipe_app";
    /**
     * Token of the default app; it stays null until the first accessToken() call, and after that
     * pipe_app is not saved again.
     */
    private static String accessToken;
    /**
     * Set once the issued connection rows are saved, so a later call adds no duplicate rows.
     */
    private static boolean resourceConnection;

    private ApiFixture() {
    }

    /**
     * 第三方应用（可调用全部接口）pipe_app 的访问令牌
     */
    public static synchronized String accessToken() throws Exception {
        // Lazy set-up under the class lock; without it, concurrent first callers could each save a
        // pipe_app and log in twice.
        if (accessToken == null) {
            accessToken = accessToken(createApp(APP));
        }
        return accessToken;
    }

    /**
     * 保存可调用全部接口的第三方应用，密钥为 编码-secret
     */
    public static DynamicObject createApp(String number) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("third_app");
        app.set("number", number);
        app.set("name", number);
        // accessToken(DynamicObject) reads this syspwd value back as appSecuret when it asks for
        // the app token.
        app.set("syspwd", number + "-secret");
        app.set("allowallapi", true);
        SaveServiceHelper.save(new DynamicObject[]{app});
        return app;
    }

    /**
     * 经 getAppToken.do 取应用的 app_token，再经 login.do 以 admin 的手机号登录，得到访问令牌
     */
    public static String accessToken(DynamicObject app) throws Exception {
        // Two-step login: data.app_token from the first reply becomes the apptoken field of the
        // second request, whose data.access_token is returned. If a reply has no data object,
        // getJSONObject yields null and the chained getString throws.
        String appToken = login("getAppToken.do", String.format("{\"appId\":\"%s\",\"appSecuret\":\"%s\",\"accountId\":\"100001\"}",
                app.getString("number"), app.getString("syspwd"))).getJSONObject("data").getString("app_token");
        return login("login.do", String.format("{\"user\":\"13800000000\",\"usertype\":\"Mobile\",\"apptoken\":\"%s\",\"accountId\":\"100001\"}",
                appToken)).getJSONObject("data").getString("access_token");
    }

    /**
     * Posts a JSON body to /api/ plus the endpoint with no access token and parses the reply as
     * JSON.
     */
    private static JSONObject login(String endpoint, String body) throws Exception {
        return TestServer.json(TestServer.send("POST", "/api/" + endpoint, body, "Content-Type", "application/json"));
    }

    /**
     * 以访问令牌调用 /kapi 下的地址
     */
    public static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        // Copies the caller's name/value header pairs into a growable list, because Arrays.asList
        // is fixed-size, so the access_token pair can follow them.
        List<String> all = new ArrayList<>(Arrays.asList(headers));
        all.add("access_token");
        all.add(accessToken());
        return TestServer.send(method, "/kapi" + path, body, all.toArray(new String[0]));
    }

    /**
     * 保存启用的接口定义；serviceType、httpMethod 为下拉项的值（如 AI 为 "1"，POST 为 "1"）
     */
    public static DynamicObject saveApi(String number, String url, String serviceType, String httpMethod) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
        api.set("number", number);
        api.set("name", number);
        api.set("urlformat", url);
        api.set("apiservicetype", serviceType);
        api.set("httpmethod", httpMethod);
        // Saved with status B; the pipeline tests call such definitions straight after saving.
        api.set("status", "B");
        SaveServiceHelper.save(new DynamicObject[]{api});
        return api;
    }

    /**
     * 卡片上分录某字段的值，按行序
     */
    public static List<String> column(FormHost card, String entry, String field) {
        // Reads the field from every entry row in row order, so an expected list [a, b] stands for
        // rows 0 and 1.
        return card.model().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Upsert: loads the row whose common_key matches, creates one if none exists, then overwrites
     * common_value. The enable field is loaded but left as it was.
     */
    public static void setSysParameter(String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("openapi_common_config", "id,common_key,common_value,enable",
                new QFilter[]{new QFilter("common_key", "=", key)});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
            param.set("common_key", key);
        }
        param.set("common_value", value);
        SaveServiceHelper.save(new DynamicObject[]{param});
    }

    /**
     * 资源服务器（及云端API资源服务）发给本租户的连接参数（类型2），密钥加密保存
     */
    public static synchronized void resourceConnection() {
        if (resourceConnection) {
            return;
        }
        // Writes one type-2 openapi_common_config row for each issued entry. Only keys ending in
        // appSecret are encrypted before storage; the other keys keep their plain value.
        for (Map.Entry<String, String> issued : ThirdAppApplyServer.issued().entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("openapi_common_config");
            row.set("type", 2);
            row.set("common_key", issued.getKey());
            row.set("common_value", issued.getKey().endsWith("appSecret")
                    ? EncrypterFactory.getEncrypter().encode(issued.getValue()) : issued.getValue());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
        resourceConnection = true;
    }
}
