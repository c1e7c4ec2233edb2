/*
 * Runs a custom servlet plug-in whose class name comes from the current interface's data. It first
 * checks the isallowservletapi system parameter, whose default is false. It then creates an
 * instance of the class, lets it handle the raw request and response, and stores its input and
 * output text in the context for the call log.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.CustServletUtil;

/**
 * 自定义Servlet接口处理器
 *
 */
public class CustomServletApiController implements OpenApiController {

	private static final Log log = LogFactory.getLog(CustomServletApiController.class);
	
	@Override
	public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
		String className = OpenApiContext.getOpenApiData().getClassName();
		// This is resolved before the try block, so a failure while looking up or registering the
		// class is not wrapped by the catch below.
		Class<?> cacheClazz = CustServletUtil.getOrRegister(className);
		try {
			// 判断是否允许自定义Servlet接口调用
			if (!"true".equals(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("isallowservletapi", "false"))) {
				throw new OpenApiException(ApiErrorCode.HTTP_FORBIDDEN, "CustomServletAPI is not allowed.");
			}
			
			if (cacheClazz == null) {
				throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE,
						"Cannot create clazz for " + className);
			}
			// Every call gets a new plug-in instance, and newInstance needs a public no-argument
			// constructor.
			ICustomApiServlet customApiServlet = (ICustomApiServlet) cacheClazz.newInstance();
			customApiServlet.doAction(req, resp);
			// 自定义接口的请求参数
			String inputPara =  customApiServlet.getInputParameter();
			OpenApiContext.setInputParameter(inputPara);
			// 自定义接口的返回结果
			String outputPara = customApiServlet.getOutputParameter();
			OpenApiContext.setOutputParameter(outputPara);
			
		} catch (Exception e) {
			String message = "[OpenAPI] An error occurred while executing the custom servlet, " +
					"the plug-in className is " + className + ", cause: " + e.getMessage();
			log.error(message, e);

			throw new OpenApiException(e, ApiErrorCode.HTTP_NOT_ACCEPTABLE, message);
		}

		// Because isDefaultProcessor is false, the servlet runs no result processing on this null,
		// so the response is left as doAction left it.
		return null;
	}

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }
}
