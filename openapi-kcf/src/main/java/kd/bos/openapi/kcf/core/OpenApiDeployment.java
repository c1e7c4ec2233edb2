/*
 * Picks the controller for an incoming call after running the access checks in order: the client
 * IP check every time, then the third-party ACL check except for WSDL requests. A missing
 * interface then gives a 404, and a mismatched HTTP method gives a 405. WSDL requests get the WSDL
 * controller; every other request is mapped by the interface's service type to a new controller.
 */
package kd.bos.openapi.kcf.core;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.constant.HttpStatus;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.AIApiController;
import kd.bos.openapi.kcf.controller.CustomApiController;
import kd.bos.openapi.kcf.controller.CustomServletApiController;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.controller.OperationApiController;
import kd.bos.openapi.kcf.controller.ScriptApiController;
import kd.bos.openapi.kcf.controller.WsdlApiController;
import kd.bos.openapi.kcf.mock.MockHttpServletRequest;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;

public class OpenApiDeployment {
	private static Log logger = LogFactory.getLog(OpenApiDeployment.class);

	private final static String Key_API_PUBLISHTAG = "OpenApi.PublishTag";

	public static void initApiData() {
	}

	/**
	 * Each supported service type maps to a new controller instance; any other type, including
	 * null, fails with HTTP_BAD_REQUEST.
	 */
	private static OpenApiController getOpenApiController(ApiServiceType apiType) {
		if (apiType == ApiServiceType.OPERATION) {
			return new OperationApiController();
		} else if (apiType == ApiServiceType.AI) {
			return new AIApiController();
		} else if (apiType == ApiServiceType.CUSTOM) {
			return new CustomApiController();
		} else if (apiType == ApiServiceType.SCRIPT) {
			return new ScriptApiController();
		} else if (apiType == ApiServiceType.CUSTSERVLET) {
			return new CustomServletApiController();
		}else {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "Unsupported Api Type");
		}
	}

	public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url) {
		return getOpenApiController(openApiData, method, url, false);
	}

	public static OpenApiController getOpenApiController(OpenApiData openApiData, String method, String url, boolean isWsdl) {
		// The IP and ACL checks run before the interface data is examined, so they also apply to
		// unknown or disabled URLs.
		checkIP();
		if (!isWsdl) {
			checkACL(url);
		}
		if (openApiData == null) {
			// The status code is sent to the response before the exception is thrown, so the 404
			// reaches the client along with the error result.
			ApiStreamUtil.sendStatus(HttpStatus.NOT_FOUND.getStatusCode());
			String msg = String.format("Cannot found OpenAPI(or disabled), url:%s", url);
			throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, msg);
		}

		// HttpMethod.ALL accepts any verb. Otherwise the comparison ignores case, so a request
		// method "post" matches a configured POST, while GET against POST gives 405. WSDL requests
		// skip this check.
		if ((!isWsdl) && (openApiData.getHttpMethod() != HttpMethod.ALL)
				&& (method.compareToIgnoreCase(openApiData.getHttpMethod().getName()) != 0)) {
			ApiStreamUtil.sendStatus(HttpStatus.NOT_ALLOWED.getStatusCode());
			throw new OpenApiException(ApiErrorCode.HTTP_NOT_ALLOWED,
					"HttpMethod " + method + " is not allowed.");
		}

		// This is decided before the service type is consulted, so an interface of any type can
		// serve its WSDL.
		if (isWsdl) {
			return new WsdlApiController();
		}

		return getOpenApiController(openApiData.getApiServiceType());
	}

	public static void checkACL(String url) {
		// The options map holds the httpRequest marker only when the current request is a
		// MockHttpServletRequest; for other requests it is passed empty.
		Map<String, Object> options = new HashMap<>(1);
		if (OpenApiContext.getRequest() instanceof MockHttpServletRequest) {
			options.put("httpRequest", "MockHttpServletRequest");
		}
		OpenApiDataServiceFactory.getOpenApiDataService().checkThirdACL(url, options);
	}

	public static void checkIP() {
		OpenApiDataServiceFactory.getOpenApiDataService().checkClientIP();
	}
}
