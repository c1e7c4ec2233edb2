// Stand-in for the host platform: the front filter of the web app. For every request it binds a
// RequestContext and keeps the body re-readable; requests to the OpenAPI servlet (/kapi) are first
// authorised by the product's ApiAuthorizeService, named by the init-param "authorizeService"; the
// auth types its filters leave (OpenApiAuth 2, 4, 5) go to the product's ApiAuthService ("apiAuthService").
// Every answer carries the request's trace id in the header "traceId".
package kd.bos.gateway;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;

public class GatewayFilter implements Filter {

    /** Settings (system properties): the account and tenant of a request that names none. */
    public static final String ACCOUNT_ID = "server.accountId";
    public static final String TENANT_ID = "server.tenantId";

    private static final String OLD_AUTH = "905";

    private Object authorizeService;
    private Object apiAuthService;

    @Override
    public void init(FilterConfig config) {
        authorizeService = ProductServices.load(config.getInitParameter("authorizeService"));
        apiAuthService = ProductServices.load(config.getInitParameter("apiAuthService"));
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = new CachedBodyRequest((HttpServletRequest) req);
        HttpServletResponse response = (HttpServletResponse) resp;
        try {
            String accountId = request.getHeader("accountId");
            bind(accountId == null || accountId.isEmpty() ? request.getParameter("accountId") : accountId,
                    request.getHeader("Accept-Language"));
            response.setHeader("traceId", RequestContext.get().getTraceId());
            // a CORS preflight carries no sign-in
            if (!"/kapi".equals(request.getServletPath()) || "OPTIONS".equalsIgnoreCase(request.getMethod())
                    || authorize(request, response, chain)) {
                chain.doFilter(request, response);
            }
        } finally {
            RequestContext.set(null);
        }
    }

    /**
     * Binds a new RequestContext for the account (the setting when null), with its tenant.
     */
    public static void bind(String accountId, String language) {
        RequestContext context = new RequestContext();
        String id = accountId == null || accountId.isEmpty() ? System.getProperty(ACCOUNT_ID) : accountId;
        Account account = id == null ? null : AccountUtils.getAccountById(id);
        context.setAccountId(id);
        context.setTenantId(account == null ? System.getProperty(TENANT_ID) : account.getTenantId());
        context.setLang(Lang.from(language));
        RequestContext.set(context);
    }

    /**
     * True when the request may go on to the servlet; otherwise the answer is written.
     */
    private boolean authorize(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException {
        boolean[] chained = new boolean[1];
        FilterChain once = (rq, rs) -> {
            chained[0] = true;
            chain.doFilter(rq, rs);
        };
        JSONObject result;
        try {
            result = ProductServices.call(authorizeService, "auth", request, response, once);
        } catch (RuntimeException e) {
            write(response, errorCode(e), e.getMessage());
            return false;
        }
        if (chained[0]) {
            return false;
        }
        if (result != null && result.getBooleanValue("status")) {
            fill(result.getJSONObject("data"));
            return true;
        }
        if (result == null || OLD_AUTH.equals(result.getString("code"))) {
            // no filter took the request: the host's own rule lets only the token endpoints go on
            String path = request.getPathInfo();
            if (path != null && path.startsWith("/oauth2/")) {
                return true;
            }
            String authType = request.getHeader("openApiAuth");
            if (authType != null && !authType.isEmpty()) {
                return legacyAuth(request, response, authType);
            }
            write(response, OLD_AUTH, result == null ? null : result.getString("message"));
        }
        return false;
    }

    /**
     * The host's own sign-in for an OpenApiAuth type: the product's ApiAuthService judges the
     * request (its type, account, client_id, headers with lower-case names and body).
     */
    private boolean legacyAuth(HttpServletRequest request, HttpServletResponse response, String authType) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            headers.put(name.toLowerCase(Locale.ENGLISH), request.getHeader(name));
        }
        Map<String, Object> authInfo = new HashMap<>();
        authInfo.put("authType", authType);
        authInfo.put("accountId", RequestContext.get().getAccountId());
        authInfo.put("thirdAppNumber", request.getHeader("client_id"));
        authInfo.put("headers", headers);
        authInfo.put("body", new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject result = ProductServices.call(apiAuthService, "auth", authInfo);
        if (result != null && result.getBooleanValue("status")) {
            fill(result);
            return true;
        }
        write(response, String.valueOf(HttpServletResponse.SC_UNAUTHORIZED), result == null ? null : result.getString("message"));
        return false;
    }

    private static void fill(JSONObject authResult) {
        if (authResult == null) {
            return;
        }
        String accountId = authResult.getString("accountId");
        if (accountId != null && !accountId.equals(RequestContext.get().getAccountId())) {
            bind(accountId, RequestContext.get().getLang().name());
        }
        RequestContext context = RequestContext.get();
        if (authResult.getLong("thirdId") != null) {
            context.setApi3rdAppId(String.valueOf(authResult.getLong("thirdId")));
        }
        if (authResult.getLong("agentUserId") != null) {
            context.setCurrUserId(authResult.getLongValue("agentUserId"));
        }
    }

    private static String errorCode(RuntimeException e) {
        try {
            return String.valueOf(e.getClass().getMethod("getCode").invoke(e));
        } catch (ReflectiveOperationException ex) {
            return "500";
        }
    }

    /**
     * The result envelope {status, errorCode, message, data}; a 4xx/5xx code is the http status,
     * any other refusal answers 401.
     */
    private static void write(HttpServletResponse response, String errorCode, String message) throws IOException {
        int status;
        try {
            status = Integer.parseInt(errorCode);
        } catch (NumberFormatException e) {
            status = 0;
        }
        response.setStatus(status >= 400 && status < 600 ? status : HttpServletResponse.SC_UNAUTHORIZED);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", false);
        result.put("errorCode", errorCode);
        result.put("message", message);
        result.put("data", null);
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void destroy() {
    }
}
