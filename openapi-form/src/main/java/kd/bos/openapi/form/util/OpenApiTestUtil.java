/*
 * Manages the openapi_unittest third-party app used to try APIs, and the secret token tied to it.
 * createUnittestApp registers the app through the third-app service with a freshly generated code
 * and stores that code, encrypted, as the unit-test token; checkIsHasApitest3rdApp reports whether
 * the app and token exist. getAccessTokenByAppId then uses the token: it posts to getAppToken.do
 * for an app token, then to login.do with the current user's phone, and caches the access token it
 * gets. The token is read from config first, with the app parameter as fallback.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.param.AppParam;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.HttpClientOpenUtils;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.util.CacheUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenApiTestUtil {

    private static Logger logger = LoggerFactory.getLogger(OpenApiTestUtil.class);
    private static final String FORM_OPENAPI_3RDAPPS = "third_app";
    private static final String NUM_OPENAPI_UNITTEST = "openapi_unittest";
    private static final String KEY_NUMBER= "number";
    /**
     * Key used both for the token in the login response data and in the map returned by
     * getAccessTokenByAppId.
     */
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * 该检查已停用，始终返回null。
     */
    public String checkHasApitest3rdApp() {
        return null;
    }

    /**
     * 检查有没有openapi_unittest的三方应用以及系统参数里有没有测试口令，没有就不允许进行接口执行。
     */
    public String checkIsHasApitest3rdApp() {
        // Three results: "no3rdApp" when no third_app row has number openapi_unittest,
        // "hasSelf3rdApp" when the row exists but getUnitTestToken yields an empty string, and
        // "has3rdApp" when both exist; the token lookup runs even when the app is missing.
        boolean has3rdApp = QueryServiceHelper.exists(FORM_OPENAPI_3RDAPPS, new QFilter(KEY_NUMBER, "=", NUM_OPENAPI_UNITTEST).toArray());
        boolean hasSyspwd = StringUtil.isNotEmpty(getUnitTestToken());
        if(!has3rdApp) {
            return "no3rdApp";
        }else if(has3rdApp && !hasSyspwd) {
            return "hasSelf3rdApp";
        }
        return "has3rdApp";
    }





    public void createUnittestApp() {
        // A new code is generated on every call; it is stored as the test token only when the app
        // is created with it, so an existing app keeps the token that matches its secret.
        String pwd = EncryptUtil.generatePwCode();
        ThirdAppDto thirdAppDto = new ThirdAppDto();
        thirdAppDto.setNumber(NUM_OPENAPI_UNITTEST);
        // The lookup is by number only; a non-empty result means the app exists, and then nothing
        // is created and no token is stored.
        List<ThirdAppDto> list = (List) DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api", THIRD_APP_SERVICE, "findThirdApp", new Object[] { thirdAppDto });
        if (CollectionUtil.isEmpty(list)) {
            thirdAppDto.setName(NUM_OPENAPI_UNITTEST);
            thirdAppDto.setAccessToken(pwd);
            thirdAppDto.setModifier(RequestContext.get().getCurrUserId());
            thirdAppDto.setCreator(RequestContext.get().getCurrUserId());
            // The test app may call all APIs from any IP, with signature, basic, JWT, digest auth
            // and API encryption all switched off.
            thirdAppDto.setAllowallapi(true);
            thirdAppDto.setSignAuthEnable(false);
            thirdAppDto.setStatus("A");
            thirdAppDto.setBasicAuthEnable(false);
            thirdAppDto.setJwtAuthEnable(false);
            thirdAppDto.setDigestAuthEnable(false);
            thirdAppDto.setEncryptAllApi(false);
            thirdAppDto.setEnable(true);
            thirdAppDto.setAllowip(true);
            // The token is saved only after the create call returns; if that call throws, no token
            // is stored.
            DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api", THIRD_APP_SERVICE, "createThirdApp", new Object[] { thirdAppDto });
            this.setUnitTestToken(pwd);
        }
    }




    /**
     * Returns a map with "access_token" on success. On the "error" state, a failed request or a
     * missing user phone, the key is present with a null value alongside a "request" entry. Other
     * failures return an empty map, so callers must handle both cases.
     */
    public Map<String, Object> getAccessTokenByAppId() {
        Map<String, Object> map = new HashMap<>();
        String accessToken ="";
        // A cached token skips both HTTP calls and the user lookup.
        accessToken = CacheUtil.getCacheToken();
        if (StringUtils.isNotEmpty(accessToken)){
            map.put(ACCESS_TOKEN,accessToken);
            return map;
        }

        String urlCosmic = UrlService.getDomainContextUrl();
        // Both endpoints are built from the domain context URL; the first returns an app token,
        // the second exchanges it for a user access token.
        String getAppTokenUrl = urlCosmic + "/api/getAppToken.do";
        String getAccessTokenUrl = urlCosmic + "/api/login.do";
        String appToken = "";
        Map<String, String> header = new HashMap<>();
        Map<String, Object> body = new HashMap<>();
        body.put("appId", NUM_OPENAPI_UNITTEST);
        // The secret sent is the decoded unit-test token; the secret is left out of the logged
        // copy of this body.
        body.put("appSecuret", this.getUnitTestToken());
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("language", RequestContext.get().getLang());

        // 日志中不输出应用密钥
        Map<String, Object> logBody = new HashMap<>(body);
        logBody.remove("appSecuret");
        logger.info("getAccessTokenByAppId getAppToken body======"+JSON.toJSONString(logBody));
        logger.info("getAccessTokenByAppId getAppToken url======"+getAppTokenUrl);

        String res = null;
        try {
            // Uses the connection and read timeouts held in the static fields.
            res = HttpClientOpenUtils.postjson(getAppTokenUrl, header, body, default_connectionTimeout, default_readTimeout, true);
        } catch (IOException e) {
            logger.info("getAccessTokenByAppId et:" + e.getMessage());
            map.put("request", e.getMessage());
            map.put(ACCESS_TOKEN,null);
            return map;
        }
        // A state other than success or error falls through with appToken still empty, as does a
        // success without app_token, so the login call is still made with an empty app token.
        JSONObject resb = JSON.parseObject(res);
        if ("success".equalsIgnoreCase(resb.getString("state"))) {
            JSONObject resData = resb.getJSONObject("data");
            if (resData != null && StringUtils.isNotEmpty(resData.getString("app_token"))) {
                appToken = resData.getString("app_token");
            }
        }else if ("error".equalsIgnoreCase(resb.getString("state"))) {
            map.put("request", resb);
            map.put(ACCESS_TOKEN,null);
            return map;
        }

        header = new HashMap<>();
        body = new HashMap<>();
        // The login identifies the current user by the phone on their bos_user record, sent with
        // usertype Mobile.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");

        logger.info("phone:"+user.get("phone"));
        if (ObjectUtils.isEmpty(user.get("phone"))) {
            map.put("request", "user phone is null");
            map.put(ACCESS_TOKEN,null);
            return map;
        }
        body.put("user", user.get("phone"));
        body.put("apptoken", appToken);
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("usertype", "Mobile");
        res = null;
        try {
            res = HttpClientOpenUtils.postjson(getAccessTokenUrl, header, body, default_connectionTimeout, default_readTimeout, true);
        } catch (IOException e) {
            logger.info("et:" + e.getMessage());
            map.put("request", e.getMessage());
            map.put(ACCESS_TOKEN,null);
            return map;
        }
        resb = JSON.parseObject(res);
        if ("success".equalsIgnoreCase(resb.getString("state"))) {
            JSONObject resData = resb.getJSONObject("data");
            if (resData != null && StringUtils.isNotEmpty(resData.getString(ACCESS_TOKEN))) {
                accessToken = resData.getString(ACCESS_TOKEN);
                // Only a successful login with a non-empty token is cached and returned; any other
                // login response reaches the final return with an empty map.
                CacheUtil.cacheBuilder(accessToken);
                logger.info("accessToken obtained");
                map.put(ACCESS_TOKEN,accessToken);
                return map;
            }
        }
        return map;
    }

    /**
     * Timeouts come from the system properties httpclient.connectionTimeout and
     * httpclient.readTimeout, defaulting to 30000 and 60000; Integer.getInteger uses the default
     * when a property is absent or not a number.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 30000).intValue();;
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 60000).intValue();;

    private static final String THIRD_APP_SERVICE = "ThirdAppService";


    @Deprecated
    private Map<String, Object> getAppParam() {
        // Reads the cached app parameter map for the same identifiers that setPwdToAppParam saves
        // under; getUnitTestToken uses it only as a fallback source.
        AppParam appParam = new AppParam("W3NF+MX967M", "15", ConfigConstant.OPEN_SYS_PARAMS_ORG_ID, ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    @Deprecated
    public void setPwdToAppParam(String pwd) {
        Map<String, Object> paramMap = getAppParam();
        // Writes the given value unencoded into the loaded map and saves the whole map back, so
        // the other parameters read from cache are written with it.
        paramMap.put("unittest_token", pwd);
        SystemParamServiceHelper.saveAppParameter("15", ConfigConstant.OPEN_SYS_PARAMS_ORG_ID, ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID, "W3NF+MX967M", paramMap);
    }

    public String getUnitTestToken() {
        String token="";
        // The config value is read first. The app parameter is used only when that value is empty,
        // and the empty value is returned when neither source has a token. An encoded token is
        // returned decoded.
        token = CommonConfigUtil.getValue(6,"unittest_token");
        if(StringUtil.isEmpty(token)){
            Map<String, Object> param = this.getAppParam();
            // A missing parameter map or key returns the empty config value without decoding.
            if (param == null || param.get("unittest_token") == null) {
                return token;
            }
            token = param.get("unittest_token").toString();
        }
        return EncryptUtil.decode(token);
    }

    public void setUnitTestToken(String token) {
        // Encodes the token with the platform encrypter and saves it under the same config group
        // and key that getUnitTestToken reads first.
        CommonConfigUtil.setValue(6, "unittest_token", EncrypterFactory.getEncrypter().encode(token));
    }


}
