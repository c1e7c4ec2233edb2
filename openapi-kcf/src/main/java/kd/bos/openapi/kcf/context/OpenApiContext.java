/*
 * Keeps the state of one 2.0 call in a ThreadLocal: set binds a context to the current thread, the
 * static methods read or write the bound one, and close removes it. The result starts as an empty
 * success, so a call that writes nothing is logged as a success. ResultProcessUtil replaces the
 * result and stores the written text as the output parameter. Readers such as getRequest,
 * getOpenApiData and the parameter getters return null when no context is bound. The writers,
 * contextMap and getResult dereference the context directly and throw NullPointerException
 * instead.
 */
package kd.bos.openapi.kcf.context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;

/**
 * 一次 2.0 接口调用的上下文，绑定在当前线程；请求结束时必须 close。
 * 静态方法读写当前线程的上下文，没有上下文时取值为 null。
 */
public class OpenApiContext {

    /**
     * If close is not called, a pooled thread keeps this call's context, and a later call on that
     * thread that never calls set would see the old request and data.
     */
    private static final ThreadLocal<OpenApiContext> threadLocal = new ThreadLocal<>();

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private final String url;
    /**
     * LinkedHashMap keeps the keys in insertion order, whether they came from setData or
     * addParameter.
     */
    private final Map<String, Object> contextMap = new LinkedHashMap<>();
    /**
     * Only keys added through addParameter are listed here, in call order. A key added twice
     * appears twice, while contextMap keeps only its latest value.
     */
    private final List<String> parametersList = new ArrayList<>();
    private OpenApiData openApiData;
    private String inputParameter;
    private String outputParameter;
    private OpenApiResult result;
    private Throwable exception;
    /**
     * Filled from ApiServiceData.getCost by ResultProcessUtil.processResult; it stays 0 if that
     * never runs.
     */
    private int modelTimeCost;

    public OpenApiContext(HttpServletRequest request, HttpServletResponse response, String url) {
        this.request = request;
        this.response = response;
        this.url = url;
        // 未写出结果的调用（WSDL、自定义Servlet）按成功记录日志
        this.result = OpenApiResult.builder().success(null);
    }

    public static void set(OpenApiContext context) {
        threadLocal.set(context);
    }

    public static OpenApiContext getContext() {
        return threadLocal.get();
    }

    public static void close() {
        threadLocal.remove();
    }

    public static HttpServletRequest getRequest() {
        OpenApiContext context = getContext();
        return context == null ? null : context.request;
    }

    public static HttpServletResponse getResponse() {
        OpenApiContext context = getContext();
        return context == null ? null : context.response;
    }

    public static Map<String, Object> contextMap() {
        return getContext().contextMap;
    }

    public static OpenApiData getOpenApiData() {
        OpenApiContext context = getContext();
        return context == null ? null : context.openApiData;
    }

    public static void setOpenApiData(OpenApiData openApiData) {
        getContext().openApiData = openApiData;
    }

    /**
     * 只放入上下文Map（文件、路径变量等）
     */
    public static void setData(String key, Object value) {
        getContext().contextMap.put(key, value);
    }

    /**
     * 记入参数列表并放入上下文Map
     */
    public static void addParameter(String key, Object value) {
        getContext().parametersList.add(key);
        getContext().contextMap.put(key, value);
    }

    public static String getInputParameter() {
        OpenApiContext context = getContext();
        return context == null ? null : context.inputParameter;
    }

    public static void setInputParameter(String inputParameter) {
        getContext().inputParameter = inputParameter;
    }

    public static String getOutputParameter() {
        OpenApiContext context = getContext();
        return context == null ? null : context.outputParameter;
    }

    public static void setOutputParameter(String outputParameter) {
        getContext().outputParameter = outputParameter;
    }

    public static OpenApiResult getResult() {
        return getContext().result;
    }

    public static void setResult(OpenApiResult result) {
        getContext().result = result;
    }

    public String getUrl() {
        return url;
    }

    public List<String> getParametersList() {
        return parametersList;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public int getModelTimeCost() {
        return modelTimeCost;
    }

    public void setModelTimeCost(int modelTimeCost) {
        this.modelTimeCost = modelTimeCost;
    }
}
