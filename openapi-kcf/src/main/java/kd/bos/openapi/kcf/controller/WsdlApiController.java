/*
 * Controller used for WSDL requests: it writes the WSDL for the current interface's data to the
 * response. It then returns null, and as a non-default processor it skips parameter parsing and
 * result processing.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.utils.WsdlUtil;

/**
 * WSDL接口
 *
 */
public class WsdlApiController implements OpenApiController {
	@Override
	public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
		WsdlUtil.makeWsdl(req, resp, OpenApiContext.getOpenApiData());
		return null;
    }

    @Override
    public boolean isDefaultProcessor() {
        return false;
    }
}
