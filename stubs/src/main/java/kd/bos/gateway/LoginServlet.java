// Stand-in for the host platform: the login endpoints /api/getAppToken.do (an app token for a
// third-party app and its secret, as stored or as its salted hash) and /api/login.do (an access
// token for a user of that app). The app is checked by the product's third-app lookup (init-param
// "thirdAppService"), the user is looked up in bos_user, and both tokens come from the product's
// token store ("tokenService"). An app in enhanced-token mode (the product's ApiAuthorizeService,
// "authorizeService") gets its tokens from /kapi/oauth2/getToken instead.
package kd.bos.gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

public class LoginServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private Object thirdAppService;
    private Object authorizeService;
    private Object tokenService;

    @Override
    public void init() {
        thirdAppService = ProductServices.load(getInitParameter("thirdAppService"));
        authorizeService = ProductServices.load(getInitParameter("authorizeService"));
        tokenService = ProductServices.load(getInitParameter("tokenService"));
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            JSONObject body = JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            if (body == null) {
                throw new IllegalArgumentException("The request body is empty.");
            }
            GatewayFilter.bind(body.getString("accountId"), body.getString("language"));
            Map<String, Object> data = req.getServletPath().endsWith("getAppToken.do") ? appToken(body) : login(body);
            answer.put("state", "success");
            answer.put("errorCode", "0");
            answer.put("data", data);
        } catch (RuntimeException e) {
            answer.put("state", "error");
            answer.put("errorCode", "-1");
            answer.put("error_desc", e.getMessage());
        }
        resp.setContentType("application/json;charset=UTF-8");
        resp.getOutputStream().write(JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> appToken(JSONObject body) {
        String appId = body.getString("appId");
        String accountId = RequestContext.get().getAccountId();
        JSONObject app = ProductServices.call(thirdAppService, "getThirdAppDtoByNum", appId, accountId);
        if (app == null || app.getLongValue("fid") == 0 || !Objects.equals(app.getString("accessToken"), body.getString("appSecuret"))
                && !Objects.equals(app.getString("accessToken"), PasswordEncryptUtil.getEncryptePasswordWithSalt(body.getString("appSecuret")))) {
            throw new IllegalArgumentException("The third-party app does not exist, is disabled or its secret is wrong.");
        }
        if (Boolean.TRUE.equals(ProductServices.invoke(authorizeService, "isEnhanceToken", appId, accountId))) {
            throw new IllegalArgumentException("The third-party app uses the enhanced token: get it from /kapi/oauth2/getToken.");
        }
        Map<String, Object> authentication = new HashMap<>();
        authentication.put("accountId", accountId);
        authentication.put("thirdAppNumber", appId);
        return tokenAnswer("app_token", ProductServices.call(tokenService, "createAppToken", authentication));
    }

    private Map<String, Object> login(JSONObject body) {
        JSONObject app = data(ProductServices.call(tokenService, "loadAppAuthentication",
                Map.of("token", Map.of("token", String.valueOf(body.getString("apptoken"))))));
        if (body.getString("accountId") != null && !body.getString("accountId").equals(app.getString("accountId"))) {
            throw new IllegalArgumentException("The app token belongs to another account.");
        }
        String type = body.getString("usertype");
        String field = "Mobile".equalsIgnoreCase(type) ? "phone" : "Email".equalsIgnoreCase(type) ? "email" : "username";
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,username",
                new QFilter[]{new QFilter(field, "=", body.getString("user")), new QFilter("enable", "=", "1")});
        if (user == null) {
            throw new IllegalArgumentException("The user does not exist or is disabled.");
        }
        Map<String, Object> authentication = new HashMap<>();
        authentication.put("accountId", app.getString("accountId"));
        authentication.put("thirdAppNumber", app.getString("thirdAppNumber"));
        authentication.put("userId", user.getLong("id"));
        authentication.put("userName", user.getString("username"));
        return tokenAnswer("access_token", ProductServices.call(tokenService, "createAccessToken", authentication));
    }

    private static Map<String, Object> tokenAnswer(String name, JSONObject result) {
        JSONObject token = data(result);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(name, token.getString("token"));
        answer.put("expire_time", token.getLongValue("expireTime"));
        return answer;
    }

    /** The data of a successful ApiCommonResult; a failed one is refused with its message. */
    private static JSONObject data(JSONObject result) {
        if (!result.getBooleanValue("status")) {
            throw new IllegalArgumentException(result.getString("message"));
        }
        return result.getJSONObject("data");
    }
}
