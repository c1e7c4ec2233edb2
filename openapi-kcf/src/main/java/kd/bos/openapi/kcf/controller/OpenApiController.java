/*
 * Every interface controller implements this contract: execute runs one call, and
 * isDefaultProcessor tells the servlet whether to wrap that call in standard parameter parsing and
 * result processing.
 */
package kd.bos.openapi.kcf.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 接口执行器（负责具体的执行）
 *
 */
public interface OpenApiController {

    @Deprecated
    default ApiServiceData<Object> execute() {
        return execute(null, null);
    }

    boolean isDefaultProcessor();

    ApiServiceData<Object> execute(HttpServletRequest req, HttpServletResponse resp);

}
