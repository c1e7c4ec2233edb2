/*
 * Controller chosen for AI-type interfaces; it reports itself as a default processor, and its
 * execute returns null, so result processing receives null.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;

public class AIApiController implements OpenApiController {
	@Override
	public boolean isDefaultProcessor() {
		return true;
	}

	@Override
	public ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp) {
		return null;
	}
}
