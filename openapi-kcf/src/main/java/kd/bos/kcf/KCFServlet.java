/*
 * Entry servlet for open API calls: init reads the route_path parameter and registers each
 * path-to-class pair with KCFRouter, and GET and POST both go through doAction. doAction opens a
 * trace span and sends /oauth2/ paths to the token service. Other requests go to OpenApiServlet
 * when they are /kapi/v2 calls, or through a ServiceContext and ServiceRuntime when they are 1.0
 * calls. Around the call it may begin circuit breakers for the tenant, the third-party app and the
 * API, and it releases them in finally. Errors become a v2 result or a failed 1.0 response, and
 * anything that escapes that handling is only logged.
 */
package kd.bos.kcf;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.router.KCFRouter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.circuitbreaker.CircuitbreakerFactory;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.core.OpenApiServlet;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.openapi.kcf.utils.OauthTokenUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * KCF 入口 Servlet，
 * 容器仅处理凭证校验失败，身份识别异常等方面，
 * 具体业务请求的逻辑处理，由各插件完成。
 * 
 */
public class KCFServlet extends HttpServlet {//NOSONAR
	
	
	private static final long serialVersionUID = 183748932942092L;
	/**
	 * Name of the init parameter that holds path:className entries separated by semicolons.
	 */
	private static final String ROUTE_PATH = "route_path";
	private static final String ACCESS_CONTROL_ALLOW_METHOD = "POST, GET, OPTIONS";

	private static final Log log = LogFactory.getLog(KCFServlet.class);
	/**
	 * Resolved once per servlet instance and reported as the local address in every call's API
	 * trace tags.
	 */
	private final String localIp = NetAddressUtils.getLocalIpAddress();
	private KCFConfig config;
	
	
	public KCFServlet() {//NOSONAR
	
	}

	/**
	 *  初始化参数，注册路由
	 */
	@Override
	public void init(ServletConfig cfg) throws ServletException {//NOSONAR
		// super.init runs first so the servlet config is stored, and routes are registered before
		// the container hands any request to this servlet.
		super.init(cfg);
		initRoutePath(cfg);
		
		
	}
	
	
	void initRoutePath(ServletConfig config) {
		 String routePath = config.getInitParameter(ROUTE_PATH);
		 // Entries are split on ';' and then each on ':' into a path and a class name, so
		 // "a:p.A;b:p.B" registers two routes. A class that cannot be loaded aborts init with a
		 // KCFException naming it.
		 String[] kvSet = routePath.split(";");
		 for (String kv :kvSet)  {
			 String[] router = kv.split(":");
			 try {
				 KCFRouter.register(router[0],  Class.forName(router[1]) );
			 } catch (ClassNotFoundException e) {
				 throw KCFException.InternalEx(Resources.getString("类","KCFServlet_0","bos-dispatcher", new Object[0])+router[1]+Resources.getString("未找到","KCFServlet_1","bos-dispatcher", new Object[0]), e);
			}
		 }
	}
	
	/**
	 * True when the URI lies under the context path plus /kapi/v2. With context path /ierp,
	 * /ierp/kapi/v2/x matches and /ierp/kapi/app/x does not. Null arguments give false.
	 */
	public boolean isOpenApiV2(String url, String contentPath){
		return (url!= null  && contentPath!= null ) && url.startsWith(contentPath+"/kapi/v2");
	}
	

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		doAction(req, resp, HttpMethod.Get);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		doAction(req, resp, HttpMethod.Post);		
	}
	
	/**
	 * Trims the client-supplied header and passes it through StringUtil.replaceInvalidString
	 * before it is echoed back. Null stays null.
	 */
	private String validateHeader(String header){
		return header == null ? null : StringUtil.replaceInvalidString(header.trim());	
    }
	
	@Override
	protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		// CORS preflight: allows any origin, echoes the requested headers and limits methods to
		// POST, GET and OPTIONS.
		String headers = req.getHeader("Access-Control-Request-Headers");
	    resp.setHeader("Access-Control-Allow-Origin", "*");
	    resp.setHeader("Access-Control-Allow-Headers", validateHeader(headers));
	    resp.setHeader("Access-Control-Allow-Credentials", "true");
	    resp.setHeader("Access-Control-Allow-Methods", ACCESS_CONTROL_ALLOW_METHOD);
	}

	private void injectTrace(HttpServletRequest req, TraceSpan traceSpan){
		RequestContext current = RequestContext.get();
		// Tags are set only when a RequestContext is bound to the thread. The client is marked as
		// api, and the cqappid header serves as the destination app id.
		if (null != current) {
			current.setClient("api");
			String destAppId = req.getHeader("cqappid");
			TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()), destAppId);
			APICallTagInject.setHttpTag(traceSpan.getInnerSpan(),req.getRemoteAddr(), localIp, "http", req.getRequestURI(), destAppId);
		}
	}

	private void doAction(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) {
		// The span is closed when doAction returns, including on the early oauth2 return.
		try(TraceSpan traceSpan = Tracer.create("api", req.getRequestURI())) {
			injectTrace(req, traceSpan);
			String api = ApiDataUtil.getApiUrl(req);

			// 获取access_token流程
			if (api.startsWith("/oauth2/")) {
				// Token requests skip routing, flow limiting and API log output entirely.
				OauthTokenUtil.accessTokenService(req, resp, method, api);
				return;
			}

			// 执行业务服务调用
			boolean isOpenApiV2;
			ServiceContext ctx = null;
			OpenApiData openApiData = null;
			Circuitbreaker breakerApi = null;
			Circuitbreaker breakerThird = null;
			Circuitbreaker breakerTenantAccountId = null;
			boolean isConfigTenantLimit = false;
			String url = req.getRequestURI();
			OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
			// Read before the inner try so the finally block sees the same flag. It is false when
			// no data service is available.
			boolean limitFlow = isLimitFlow(openApiDataService);
			isOpenApiV2 = isOpenApiV2(url, req.getContextPath());
			try {
				if(openApiDataService == null){
					throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while getting the OpenApiDataService.");
				}
				if (!isOpenApiV2) {
					// Only 1.0 calls build a ServiceContext. If creation throws, ctx stays null
					// and handleApiV1Exception cannot write a response.
					ctx = ServiceContext.create(req, resp, config, method);
				}
				// The tenant breaker applies to both API versions and is begun before any API data
				// is looked up.
				isConfigTenantLimit = isConfigTenantLimit();
				if (isConfigTenantLimit) {
					String flowLimitTenantResId = ApiDataUtil.getTenantResLimitResId(RequestContext.get().getTenantId(), RequestContext.get().getAccountId());
					breakerTenantAccountId = CircuitbreakerFactory.get("WebRequest", "OpenApi").withName(flowLimitTenantResId).begin();
				}
				if (limitFlow) {
					if (isOpenApiV2) {
						openApiData = openApiDataService.getOpenApiData(api);
					} else {
						Map<String, String> apiOneParams = KCFRouter.getParams(api);
						// For 1.0 APIs the route params decide. An apiservicetype of AI, in any
						// case, turns flow limiting off for this call, so neither the per-app
						// breaker nor the per-API breaker is begun.
						if (apiOneParams!= null && ApiServiceType.AI.name().equalsIgnoreCase(apiOneParams.get("apiservicetype"))) {
							limitFlow = false;//AI 服务类型的 1.0 API 不校验流控
							openApiData = null;
						}else{
							openApiData = openApiDataService.getOpenApiOldData(apiOneParams);
							if(openApiData != null){
								// Stored as the string "true" or "false" so the 1.0 service can
								// read it from the context.
								ctx.getEnvVars().put("desensitize", openApiData.isDesensitize() + "");
							}
						}
					}
					// Both breakers are keyed by account: one by account plus third-party app id,
					// the other by account plus API id.
					if (openApiData != null) {
						// 按第三方应用和API分别获取限流标识
						String flowLimitResId = ApiDataUtil.getThirdResLimitResId(RequestContext.get().getAccountId(), ApiUtil.getThirdAppId());
						breakerThird = CircuitbreakerFactory.get("WebRequest", "OpenApi").withName(flowLimitResId).begin();

						String flowLimitApiResId = ApiDataUtil.getApiResLimitResId(RequestContext.get().getAccountId(), String.valueOf(openApiData.getApiId()));
						breakerApi = CircuitbreakerFactory.get("WebRequest", "OpenApi").withName(flowLimitApiResId).begin();
					}
				}
				if (isOpenApiV2) {
					OpenApiServlet openApiServlet = new OpenApiServlet();
					openApiServlet.doAction(req, resp);
				} else {
					if (ctx != null) {
						ctx.setOpenApiData(openApiData);
						ServiceRuntime.execute(ctx);
					}
					// Emits the thread's collected API log text only after a 1.0 call finishes
					// without throwing.
					WebApiLog.writeLogInfo();
				}
			} catch (Throwable ex) {
				// Catches Throwable, so errors and breaker rejections also become an API response
				// instead of reaching the container.
				if (isOpenApiV2) {
					OpenApiResult result = OpenApiExceptionUtil.handleException(ex);
					ResultProcessUtil.processResultHandler(req.getContentType(), result, resp);
				} else {
					handleApiV1Exception(ex, ctx);
				}
			}finally {
				// 释放掉限流资源
				if (isConfigTenantLimit && breakerTenantAccountId != null) {
					IOUtil.closeQuietly(breakerTenantAccountId);
				}
				if (limitFlow && openApiData != null && breakerThird != null) {
					IOUtil.closeQuietly(breakerThird);
				}
				if (limitFlow && openApiData != null && breakerApi != null) {
					IOUtil.closeQuietly(breakerApi);
				}
			}
		} catch (Exception ex) {
			// Last resort for failures while creating the span, resolving the API URL or writing
			// the error response. The client gets no explicit error body here.
			log.error("OpenAPI-KCFServlet-Exception(errorLog):" + ex.getMessage(), ex);
		}
	}

	private boolean isConfigTenantLimit() {
		// The tenant limit is on only when OpenApi.LimitQtyByTenant is a plain positive integer:
		// "50" enables it, while the default "-1", "0" or "abc" do not.
		String limitCount = McConfigUtil.getPropertyByTenantWithDefault(RequestContext.get().getTenantId(), "OpenApi.LimitQtyByTenant", "-1");
		return NumberUtils.isDigits(limitCount)&&Integer.parseInt(limitCount)>0;
	}

	/**
	 * 处理 OpenApi1.0 类型异常
	 *
	 * @param ex  异常
	 * @param ctx 服务容器上下文
	 */
	private void handleApiV1Exception(Throwable ex, ServiceContext ctx) {
		// The error code starts as "500", is replaced by an OpenApiException's own code, and
		// becomes "429" with a fixed message when the exception's class name contains
		// ArmorException. That name check is how flow-limit rejections are recognised here.
		String errMsg = OpenApiExceptionUtil.getExceptionMessage(ex);
		String errorCode = String.valueOf(HttpStatus.INTERNAL_SERVER_ERROR.getStatusCode());
		if (ex instanceof OpenApiException) {
			errorCode = ((OpenApiException) ex).getCode();
		}
		boolean isArmoEx = (ex.getClass() != null && ex.getClass().getCanonicalName() != null && ex.getClass().getCanonicalName().contains("ArmorException"));
		if (isArmoEx) {
			errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
			errMsg = "Too many request, Flow Limit is exceed.";
		}
		log.error("OpenAPI-V1-Exception(errorLog):" + errMsg, ex);
		// Without a context, for example when ServiceContext.create failed, the error is only
		// logged.
		if (ctx != null && ctx.getResponse() != null) {
			ctx.getResponse().fail(errMsg, errorCode);
			ctx.getResponse().end();
		}
	}

	/**
	 * 获取系统参数中是否开启限流功能
	 *
	 * @param openApiDataService 数据服务，为空时不限流
	 * @return 是否限流标识，默认不限流
	 */
	private boolean isLimitFlow(OpenApiDataService openApiDataService) {
		if (openApiDataService == null) {
			return false;
		}
		// Parsed with Boolean.parseBoolean, so only "true" in any letter case enables limiting.
		// The default is "false".
		String limitFlowControl = openApiDataService.getSysParameter("api_limit_flowcontrol", Boolean.FALSE.toString());
		return Boolean.parseBoolean(limitFlowControl);
	}

	void notSupport() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * These overrides only delegate, so DELETE, HEAD, PUT and TRACE keep the default HttpServlet
	 * handling and never reach doAction.
	 */
	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		super.doDelete(req, resp);
	}
	@Override
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		super.doHead(req, resp);
	}
	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		super.doPut(req, resp);
	}
	@Override
	protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {//NOSONAR
		super.doTrace(req, resp);
	}
	@Override
	protected long getLastModified(HttpServletRequest req) {//NOSONAR
		return super.getLastModified(req);
	}

	
}
