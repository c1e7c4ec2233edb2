/*
 * Hook with a single method that writes an ApiServiceData outcome straight to the servlet
 * response.
 */
package kd.bos.openapi.kcf.result;

import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 自定义结果处理：由系统属性 OpenApi.ResultHandlerClass 指定实现类（需有公共无参构造），代替默认的结果写出
 */
public interface ResultHandler {

    void handleResult(ApiServiceData<Object> apiServiceData, HttpServletResponse response);
}
