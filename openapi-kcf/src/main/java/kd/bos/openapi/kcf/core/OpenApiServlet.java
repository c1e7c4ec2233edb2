/*
 * Entry point for each OpenAPI HTTP call: it sets up the call context, looks up the interface data
 * by URL, gets a controller from OpenApiDeployment and runs it through a SynchronousDispatcher.
 * Default-processor controllers are wrapped in parameter parsing and result processing, and any
 * Throwable is turned into an error result by ResultProcessUtil. After every call, successful or
 * not, it writes the operation and statistics logs and then closes the context.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.kcf.spi.OpenApiServletService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.DesensitizeUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.openapi.kcf.utils.WsdlUtil;

public class OpenApiServlet implements OpenApiServletService {
	private static Log log = LogFactory.getLog(OpenApiServlet.class);

	static {
		// This runs when the class loads; because init rethrows, an exception there makes class
		// initialization fail with ExceptionInInitializerError.
		init();
	}

	/**
	 * 初始化OpenApi的相关配置数据
	 */
	public static void init() {
		try {
			OpenApiDeployment.initApiData();
		} catch (Exception ex) {
			log.error("OpenApi-An error occurred while initializing the openApiData: " + ex.getMessage(), ex);
			throw ex;
		}
	}

	@Override
	public void doAction(HttpServletRequest req, HttpServletResponse resp) {
		// The start time for the cost written in the finally block, so failed calls are timed as
		// well.
		long timeST = System.currentTimeMillis();
		String openapiDataUrl = ApiDataUtil.getApiUrl(req);
		OpenApiContext apiContext = new OpenApiContext(req, resp, openapiDataUrl);
		// The context must be set before the deployment checks, because checkACL reads the current
		// request from OpenApiContext.
		OpenApiContext.set(apiContext);
		OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
		OpenApiData openApiData = null;
		OpenApiDispatcher openApiDispatcher = null;
		try {
			if (openApiDataService == null) {
				throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
						"An error occurred while getting the OpenApiDataService.");
			}

			openApiData = openApiDataService.getOpenApiData(openapiDataUrl);
			if (openApiData != null) {
				// This copies the client's Accept-Charset header onto the interface data; when the
				// header is absent the value is null.
				openApiData.setAcceptCharset(req.getHeader("Accept-Charset"));
			}
			// The data is stored even when null, because the custom servlet and WSDL controllers
			// read interface data from the context rather than receiving it as an argument.
			OpenApiContext.setOpenApiData(openApiData);

			openApiDispatcher = new SynchronousDispatcher();
			String requestMethod = req.getMethod();

			// 未找到接口时由getOpenApiController返回404
			OpenApiController controller = OpenApiDeployment.getOpenApiController(openApiData,
							requestMethod, openApiData == null ? openapiDataUrl : openApiData.getUrl(),
							WsdlUtil.isWsdl(req));

			openApiDispatcher.setController(controller);

			if (controller != null) {
				// Only default processors get standard parameter parsing; the custom servlet and
				// WSDL controllers read the raw request themselves.
				if (controller.isDefaultProcessor()) {
					ParameterHelper.processParameter();
				}

				// 接口幂等处理
				IdempotencyUtil.checkIdempotency(req, openApiData);

				ApiServiceData<Object> apiServiceData = openApiDispatcher.execute(req, resp);

				if (controller.isDefaultProcessor()) {
					openApiDispatcher.processResult(apiServiceData);
				}
			}
		} catch (Throwable ex) {
			// The failure is stored in the context first, and then
			// ResultProcessUtil.processException builds the error result.
			OpenApiContext.getContext().setException(ex);
			ResultProcessUtil.processException();
		} finally {
			// close comes last because both log writers read the response, the result and the
			// request from OpenApiContext.
			int timeCost = (int) (System.currentTimeMillis() - timeST);
			writeApiLog(openapiDataUrl, openApiData, timeCost);
			OpenApiContext.close();
		}
	}

	private void writeApiLog(String reqUrl, OpenApiData openApiData, int timeCost) {
		// A single try covers both logs, so if the operation log throws, the statistics log is
		// skipped; such failures are only logged and never reach the caller.
		try {
			writeApiOperationLog(reqUrl, openApiData, timeCost);
			writeApiStatLog(reqUrl, openApiData, timeCost);
		} catch (Throwable ex) {
			log.error("OpenApi-An error occurred while writing the ApiOperationLog:" + ex.getMessage(), ex);
		}
	}

	private void writeApiOperationLog(String reqUrl, OpenApiData openApiData, int timeCost) {
		// The level defaults to summary. none skips this log; summary records status, error code
		// and message; detail or full also record the request and response text.
		String apiLogLevel = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level",
				"summary");
		if ("none".equals(apiLogLevel))
			return;

		OpenApiLogModel logModel = new OpenApiLogModel();
		logModel.setTimeCost(timeCost);
		logModel.setUrl(reqUrl);
		logModel.setHttpStatus(OpenApiContext.getResponse().getStatus());
		logModel.setErrorCode(OpenApiContext.getResult().getErrorCode());
		if (openApiData != null) {
			logModel.setUrl(reqUrl);
			logModel.setApiId(openApiData.getApiId());
			logModel.setCloudId(openApiData.getCloudId());
			logModel.setAppId(openApiData.getAppId());
			logModel.setApiNumber(openApiData.getApiNumber());
			logModel.setBizObject(openApiData.getBizObject());
			logModel.setModelTimeCost(OpenApiContext.getContext().getModelTimeCost());
		}
		OpenApiContext.getContext();
		// signAuth is true only when the request header openApiAuth equals "5".
		logModel.setSignAuth("5".equals(OpenApiContext.getRequest().getHeader("openApiAuth")));
		OpenApiResult result = OpenApiContext.getResult();
		if (result != null) {
			logModel.setStatus(result.isStatus());
			String errMsg = result.getMessage() == null ? "" : result.getMessage();
			logModel.setErrMsg(errMsg);

			if ("detail".equals(apiLogLevel) || "full".equals(apiLogLevel)) {
				String response = OpenApiContext.getOutputParameter();
				String request = OpenApiContext.getInputParameter();
				// An input parameter set in the context, as the custom servlet controller sets it,
				// takes priority; otherwise the parsed request parameters are logged as JSON.
				if (StringUtil.isEmpty(request))
					request = JsonUtil.toJsonString(ParameterHelper.getRequestParameter());

				String contextType =  "[ContentType:" + (OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequest().getHeader("Content-Type")) + "] " + "\n";
				String accept =  "[Accept:" + (OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequest().getHeader("Accept")) + "] " + "\n";
				// Only the request text is desensitized. Each part gets a header line first; for
				// example, Content-Type application/json gives "[ContentType:application/json] "
				// and a newline before the request text.
				logModel.setRequest(contextType + DesensitizeUtil.handleRequestDesensitize(request, openApiData));
				logModel.setResponse(accept + response);
			}

		}
		OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(reqUrl, logModel);
	}

	private void writeApiStatLog(String reqUrl, OpenApiData openApiData, int timeCost) {
		// Statistics are written only when interface data was found, so calls to unknown URLs
		// never produce a statistics entry.
		if (openApiData != null) {
			OpenApiStatModel statModel = new OpenApiStatModel(openApiData.getApiId(), openApiData.getApiNumber(),
					OpenApiContext.getResult().isStatus(), timeCost);
			OpenApiDataServiceFactory.getOpenApiDataService().writeApiStatData(openApiData.getApiId(), statModel);
		}
	}
}
