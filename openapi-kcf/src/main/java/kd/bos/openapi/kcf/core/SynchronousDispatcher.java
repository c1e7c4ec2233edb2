/*
 * Runs the controller it was given. It sends the result either to a custom ResultHandler named by
 * the OpenApi.ResultHandlerClass system property or, when none is configured, to
 * ResultProcessUtil; the servlet calls processResult only for default processors.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.controller.OpenApiController;
import kd.bos.openapi.kcf.result.ResultHandler;
import kd.bos.openapi.kcf.result.ResultProcessUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;

/**
 * 同步调度器
 *
 */
public class SynchronousDispatcher implements OpenApiDispatcher {
	private static Log logger = LogFactory.getLog(SynchronousDispatcher.class);

	private final static String KEY_OPENAPI_RESULTHANDLER = "OpenApi.ResultHandlerClass";

	/**
	 * This is shared by every dispatcher instance and set once when the class loads; null selects
	 * the ResultProcessUtil path.
	 */
	private static ResultHandler customResultHandler = null;

	private OpenApiController controller = null;

	static {
		initResultHandler();
	}

	@Override
    public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
		// setController must be called first; with no controller set, this throws
		// NullPointerException.
		return controller.execute(req, resp);
	}

	@Override
	public void processResult(ApiServiceData<Object> apiServiceData) {
		if (customResultHandler != null) {
			HttpServletResponse resp = OpenApiContext.getResponse();
			customResultHandler.handleResult(apiServiceData, resp);
		} else {
			ResultProcessUtil.processResult(apiServiceData);
		}
	}

	@Override
	public void setController(OpenApiController controller) {
		this.controller = controller;
	}

	private static void initResultHandler() {
		// The property is read only once, at class load, so changing it later has no effect; the
		// class name is trimmed before it is instantiated.
		String resultHandlerClass = System.getProperty(KEY_OPENAPI_RESULTHANDLER);
		if (StringUtil.isNotEmpty(resultHandlerClass)) {
			customResultHandler = (ResultHandler) ApiUtil.newInstance(resultHandlerClass.trim());
		}
	}
}
