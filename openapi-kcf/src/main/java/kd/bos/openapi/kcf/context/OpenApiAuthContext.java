/*
 * Builds a per-request authentication context for OpenAPI calls from a servlet request. It
 * collects the language, path variables, headers, query parameters and token info, and where
 * needed the body and form fields. It also records the client IP and the data-center account with
 * its tenant. The private constructor runs initParams and then binds the instance to the current
 * thread, so getContext on that thread returns it until close clears its parameter collections and
 * removes the binding. Path variables, the parsed body and form fields all pass through
 * addParameter. Failure to resolve an account aborts construction with OpenApiException.
 */
package kd.bos.openapi.kcf.context;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.ParamCaseInsensitiveUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiAuthLogUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.openapi.kcf.utils.OauthTokenUtil;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.util.NetAddressUtils;

public class OpenApiAuthContext {

    private static Log log = LogFactory.getLog(OpenApiAuthContext.class);

    /**
     * One context per thread; on a reused thread getContext keeps returning the previous request's
     * instance until close removes it.
     */
    private static final ThreadLocal<OpenApiAuthContext> threadLocal = new ThreadLocal();
    /**
     * Parameter values keyed by name: path variable names, form field names, and "Request.Arg0"
     * for the parsed body. A later value under the same key replaces the earlier one here.
     */
    private Map<String, Object> contextMap = new HashMap();
    /**
     * Insertion-ordered parameter names; unlike contextMap it keeps duplicates, so a name added
     * twice appears twice.
     */
    private List<String> parametersList = new ArrayList();
    private Map<String, String> headers = new HashMap();
    /**
     * Raw body text, excluded from both Jackson and fastjson serialization; stays null unless
     * updateBodyContent ran.
     */
    @JsonIgnore
    @JSONField(serialize = false)
    private String body;
    private String queryString;
    @JsonIgnore
    @JSONField(serialize = false)
    private HttpServletRequest request;
    @JsonIgnore
    @JSONField(serialize = false)
    private HttpServletResponse response;
    private Lang lang;
    @JsonIgnore
    @JSONField(serialize = false)
    private Account currentCenter;
    private String ip;
    private String tenantId;
    /**
     * Extension values attached after construction through addParamExt; isParamErrorCode inspects
     * its "errorCode" entry.
     */
    private Map<String, Object> paramExt = new HashMap<>();
    private Map<String, String> queryMap = new HashMap<>();
    /**
     * Token fields extracted from the headers; initParams reads "authType", "isNewTokenAuth" and
     * "access_token" from it.
     */
    private Map<String, String> tokenInfo = new HashMap<>();

    /**
     * Every call creates a new context and replaces whatever was bound to the current thread.
     */
    public static OpenApiAuthContext getInstance(HttpServletRequest request, HttpServletResponse response) {
        return new OpenApiAuthContext(request, response);
    }

    private OpenApiAuthContext(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        initParams();
        // Reached only if initParams succeeds; when it throws, the thread keeps its previous
        // binding, if any.
        threadLocal.set(this);
    }

    /**
     * Order matters here: headers and queryMap must be filled before getAccountId and the
     * signature check run, and the account id must be settled before the data-center lookup.
     */
    private void initParams() {
        String headerLang = request.getHeader("Accept-Language");
        //设置支持语言
        if (StringUtil.isNotEmpty(headerLang)) {
            lang = Lang.from(headerLang);
        } else {
            // Without an Accept-Language header the language falls back to zh_CN.
            lang = Lang.from("zh_CN");
        }
        //路径变量Rest风格 取值到 contextMap参数体中
        if (ApiDataUtil.isPathVarUrl(request)) {
            updatePathVarContent(request);
        }
        //获取 http头信息
        this.headers = ParameterHelper.getHttpHeaders(request);

        this.queryString = request.getQueryString();
        if (StringUtil.isNotEmpty(queryString)) {
            updateQueryMap(this.queryString);
        }

        /**
         * 获取 accessToken authType的值
         */
        tokenInfo = OauthTokenUtil.getTokenInfo(headers);

        //是否需要读取 获取 body内容 默认为false
        boolean isGetBody = false;
        // Account id from the request context, used as the fallback when nothing in the request
        // names one.
        String accountId = RequestContext.get().getAccountId();
        String preAccountId = null;
        String authUrl = ApiDataUtil.getApiUrl(request);
        if (authUrl.startsWith("/oauth2/")) {
            isGetBody = true;//Oauth2.0授权判断
            this.updateBodyContent(request);
            preAccountId = this.getAccountId();
            if (StringUtil.isEmpty(preAccountId)) {
                Object bodyParam = this.contextMap.get("Request.Arg0");
                if (bodyParam instanceof Map) {
                    Map<String, Object> requestMap = (Map) bodyParam;
                    preAccountId = requestMap.get("accountId") != null ? String.valueOf(requestMap.get("accountId")) : accountId;
                }
            }
        } else {
            // The auth-type header is looked up by its lower-cased name; values "2", "5" and "6"
            // require the body.
            String authType = headers.get("OpenApiAuth".toLowerCase(Locale.ENGLISH));
            isGetBody = "2".equals(authType)
                    || "5".equals(authType)
                    || "6".equals(authType);
            //对签名进行判断是否需要获取 body内容
            String signature = headers.get("signature");
            String querySignature = queryMap.get("signature");
            // A signature in either the headers or the query string also forces reading the body.
            if (StringUtil.isNotEmpty(signature) || StringUtil.isNotEmpty(querySignature)) {
                isGetBody = true;
            }
            // With new-style token auth the account is resolved from the access token through the
            // auth service. Otherwise, for an auth type AuthTypeEnum accepts, it comes from the
            // header or query "accountId".
            if ("1".equals(tokenInfo.get("authType")) &&
                    "1".equals(tokenInfo.get("isNewTokenAuth"))) {
                preAccountId = OpenApiServiceManager.getOpenApiAuthService().getAccountIdByToken(tokenInfo.get("access_token"));
            } else if (AuthTypeEnum.isValid(authType)) {
                preAccountId = this.getAccountId();
            }
            if (isGetBody) {
                this.updateBodyContent(request);
            }
        }
        // A non-empty id found in the request wins over the request-context id.
        accountId = StringUtil.isNotEmpty(preAccountId) ? preAccountId : accountId;

        //content-Type 是否为 multipart/form-data 或者application/x-www-form-urlencoded  form参数
        if (ParameterHelper.isCommmonParameter(request)) {
            this.updateFormContent(request);
        }

        //获取Ip地址
        ip = NetAddressUtils.getRemoteHost(request);


        try {
            // Wraps any lookup failure, and also a null result, into an HTTP_BAD_REQUEST
            // OpenApiException; the null case carries an empty detail.
            currentCenter = AccountUtils.getAccountById(accountId);
        } catch (Exception e) {
            log.error(" getAccountOrDefault error:" + e.getMessage(), e);
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("获取数据中心异常 error - %1$s", "OpenApiAuthContext_0", ResSystemType.KCF.getType()), e.getMessage()), e);
        }
        if (currentCenter == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("获取数据中心异常 error - %1$s", "OpenApiAuthContext_0", ResSystemType.KCF.getType()), ""));
        }
        tenantId = currentCenter.getTenantId();

        //记录日志
        logInfo(accountId, isGetBody);
    }

    /**
     * 添加name value 到参数Map
     *
     * @param key
     * @param value
     */
    private void addParameter(String key, Object value) {
        // Example: path variable "id" then form field "id" leaves parametersList as ["id","id"],
        // while contextMap holds only the form value.
        this.parametersList.add(key);
        this.contextMap.put(key, value);
    }

    /**
     * 更新Rest风格 路径变量参数
     *
     * @param request
     */
    private void updatePathVarContent(HttpServletRequest request) {
        String pathStr = ApiDataUtil.getPathVarString(request);
        if (!StringUtil.isEmpty(pathStr)) {
            Map<String, String> map = ApiDataUtil.getPathVarMap(pathStr);
            if (map != null) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    this.addParameter(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * 表单数据 处理
     *
     * @param request
     */
    private void updateFormContent(HttpServletRequest request) {
        // A field with one value is stored as a String and a field with several as the whole
        // String[]; fields with no values are skipped.
        Enumeration paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String fieldName = (String) paramNames.nextElement();
            String[] fieldValues = request.getParameterValues(fieldName);
            if (!CollectionUtil.isEmpty(fieldValues)) {
                if (fieldValues.length == 1) {
                    String fieldValue = fieldValues[0];
                    this.addParameter(fieldName, fieldValue);
                } else {
                    this.addParameter(fieldName, fieldValues);
                }
            }
        }
    }

    /**
     * 处理 body数据
     *
     * @param request
     */
    private void updateBodyContent(HttpServletRequest request) {
        // Each line gets "\r\n" appended, so the body always ends with CRLF and its original line
        // endings are normalized. For example, "{\"a\":1}" becomes "{\"a\":1}\r\n". A read error
        // is logged, and whatever was read before it is kept.
        StringBuilder sb = new StringBuilder();
        try (InputStream is = request.getInputStream()) {
            InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String str = null;
            while ((str = br.readLine()) != null) {
                sb.append(str);
                sb.append("\r\n");
            }
        } catch (Exception e) {
            OpenApiAuthContext.log.error("---------OpenApiAuthContext.updateBodyContent error:" + e.getMessage(), e);
        }
        String data = sb.toString();
        this.body = data;
        Object paraValue = getJsonData(data);
        // When parsing fails getJsonData returns null, so "Request.Arg0" is absent, though body
        // still holds the text.
        if (paraValue != null) {
            this.addParameter("Request.Arg0", paraValue);
        }
    }

    /**
     * 获取Json Data内容
     *
     * @param objValue
     * @return
     */
    private Object getJsonData(String objValue) {
        // A missing Content-Type or a JSON one means the text is parsed into a generic object; any
        // other type stores the raw string. Parse exceptions are logged and yield null.
        Object result = null;
        try {
            String contentType = request == null ? "" : request.getHeader("Content-Type");
            if (StringUtil.isEmpty(contentType)) {
                result = JacksonUtil.readValue(objValue, Object.class);
            } else {
                if (ApiUtil.isContentType("application/json", contentType)) {
                    result = JacksonUtil.readValue(objValue, Object.class);
                } else {
                    result = objValue;
                }
            }
        } catch (Exception e) {
            OpenApiAuthContext.log.error("---------OpenApiAuthContext.getJsonData error:" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Each pair is split at its first '=': "a=" gives an empty value and "a=b=c" the value "b=c";
     * a pair without '=' is dropped. Values are not URL-decoded, and a repeated key keeps its last
     * value. Keys the util treats as case-insensitive are stored in lower case.
     */
    private void updateQueryMap(String queryString) {
        if (StringUtil.isNotEmpty(queryString)) {
            String[] queryStrings = this.queryString.split("&");
            if (queryStrings != null && queryStrings.length > 0) {
                for (String queryStr : queryStrings) {
                    if (StringUtil.isNotEmpty(queryStr)) {
                        String[] queryParam = queryStr.split("=", 2);
                        if (queryParam.length == 2) {
                            if (StringUtil.isNotEmpty(queryParam[0])) {
                                String queryKey = queryParam[0];
                                if (ParamCaseInsensitiveUtil.isCaseInsensitiveKey(queryKey.toLowerCase(Locale.ENGLISH))) {
                                    queryKey = queryKey.toLowerCase(Locale.ENGLISH);
                                }
                                this.queryMap.put(queryKey, queryParam[1]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The header value takes precedence over the query parameter; this never looks at the body.
     */
    private String getAccountId() {
        String accountId = this.headers.get("accountId");
        if (StringUtil.isEmpty(accountId)) {
            accountId = this.queryMap.get("accountId");
        }
        return accountId;
    }

    /**
     * The account and tenant line is always logged. Headers, query entries, context parameters and
     * the body (only if it was read) are logged only when the security-log switch is on for the
     * request-context tenant.
     */
    private void logInfo(String accountId,boolean isGetBody) {
        log.info("OpenApiAuthContext request.accountId:" + accountId + " tenantId:" + tenantId);
        if (McConfigUtil.isSecurityLogOpen(RequestContext.get().getTenantId())) {
            for (Map.Entry<String, String> item : this.headers.entrySet()) {
                String key = item.getKey();
                if (StringUtil.isEmpty(key)) {
                    continue;
                }
                String value = item.getValue();
                // Values of keys in the sensitive-field set are replaced by their encoded form,
                // and a null value by "", before logging.
                if (ApiAuthLogUtil.sensitizeFieldSet.contains(item.getKey())) {
                    value=value!=null?EncrypterFactory.getEncrypter().encode(value):"";
                }
                log.info("header.key:"+key," value:" + value);
            }
            for (Map.Entry<String, String> item : this.queryMap.entrySet()) {
                String key = item.getKey();
                if (StringUtil.isEmpty(key)) {
                    continue;
                }
                String value = item.getValue();
                if (ApiAuthLogUtil.sensitizeFieldSet.contains(item.getKey())) {
                    value=value!=null?EncrypterFactory.getEncrypter().encode(value):"";
                }
                log.info("queryMap.key:"+key," value:" + value);
            }
            for (Map.Entry<String, Object> item : this.contextMap.entrySet()) {
                String key = item.getKey();
                if (StringUtil.isEmpty(key)) {
                    continue;
                }
                Object value = item.getValue();
                if (ApiAuthLogUtil.sensitizeFieldSet.contains(item.getKey())) {
                    // Context values may be non-strings, so they are converted with toString
                    // before encoding.
                    value=value!=null?EncrypterFactory.getEncrypter().encode(value.toString()):"";
                }
                log.info("contextMap.key:"+key," value:" + value);
            }
            if(isGetBody) {
                log.info("OpenApiAuthContext request.body:" + body);
            }
        }

    }

    public void addParamExt(String key, Object value) {
        paramExt.put(key, value);
    }

    public Object getParamExt(String key) {
        return paramExt.get(key);
    }
    
    /**
     * True only when an "errorCode" entry exists with a non-null value.
     */
    public boolean isParamErrorCode(){
        if(!paramExt.isEmpty() && paramExt.get("errorCode")!=null){
            return true;
        }
        return false;
    }

    /**
     * Returns null when no context is bound on the calling thread.
     */
    public static OpenApiAuthContext getContext() {
        return threadLocal.get();
    }

    /**
     * These getters return the live internal maps and lists, so a caller's changes alter the
     * context itself.
     */
    public Map<String, String> getQueryMap() {
        return queryMap;
    }

    public Map<String, Object> getContextMap() {
        return contextMap;
    }

    public List<String> getParametersList() {
        return parametersList;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public Lang getLang() {
        return lang;
    }

    public String getQueryString() {
        return queryString;
    }

    public Account getCurrentCenter() {
        return currentCenter;
    }

    public String getIp() {
        return ip;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Map<String, String> getTokenInfo() {
        return tokenInfo;
    }

    /**
     * Empties contextMap and parametersList first, so callers still holding them through the
     * getters see them empty. Headers, queryMap, paramExt and tokenInfo are left as they are. It
     * is harmless to call with no bound context, and errors are logged rather than thrown.
     */
    public static void close() {
        try {
            OpenApiAuthContext context = getContext();
            if (context != null) {
                context.contextMap.clear();
                context.parametersList.clear();
                threadLocal.remove();
                context = null;
            }
        } catch (Exception ex) {
            OpenApiAuthContext.log.error("An error occurred while releasing the OpenApiAuthContext:" + ex.getMessage(), ex);
        }
    }
}
