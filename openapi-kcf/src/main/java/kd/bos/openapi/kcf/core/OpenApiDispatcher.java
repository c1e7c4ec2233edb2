/*
 * Contract for running a 2.0 call: it takes a controller, execute runs the call for the servlet
 * request and returns its ApiServiceData, and processResult writes that outcome.
 */
package kd.bos.openapi.kcf.core;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.kcf.controller.OpenApiController;

/**
 * 接口调度器：执行接口执行器并处理其结果
 */
public interface OpenApiDispatcher {

    void setController(OpenApiController controller);

    ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

    void processResult(ApiServiceData<Object> apiServiceData);
}
