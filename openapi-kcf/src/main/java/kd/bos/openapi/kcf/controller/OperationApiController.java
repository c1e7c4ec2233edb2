/*
 * Controller for document-operation interfaces: it takes the OpenApiRequest that ParameterHelper
 * holds for the current call and passes it to the operation action.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;

/**
 * 单据操作接口
 *
 */
public class OperationApiController implements OpenApiController {

	@Override
	public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
		// Because this controller is a default processor, the servlet has already run
		// ParameterHelper.processParameter before this point, and it passes the returned data to
		// result processing.
		OpenApiRequest openApiRequest = ParameterHelper.getOpenApiRequest();
		return OpenApiServiceManager.getOperationAction().execute(openApiRequest);
	}

    @Override
    public boolean isDefaultProcessor() {
        return true;
    }
}
