/*
 * Runs a script-type OpenAPI. execute loads the script definition and binds the request data plus
 * one Java function per referenced API as script variables. It then evaluates the script, first as
 * a one-line expression and otherwise as a full function body. Each bound function calls invoke,
 * which resolves the referenced API by URL and dispatches it to the script, custom or operation
 * action. Script APIs can therefore call each other in nested evals on the same thread.
 */
package kd.bos.openapi.base.script;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.api.OpenApiAction;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 脚本API：执行接口定义（openapi_scriptapi）中的脚本，请求参数按名称作为脚本变量，
 * 引用的接口按别名作为脚本函数（参数为请求数据，返回其响应数据），脚本结果即响应数据
 */
public class ScriptApiAction implements OpenApiAction {

    @Override
    public ApiServiceType getServiceType() {
        return ApiServiceType.SCRIPT;
    }

    @Override
    public ApiServiceData<Object> execute(OpenApiRequest<Map<String, Object>> request) {
        long start = System.currentTimeMillis();
        DynamicObject api = BusinessDataServiceHelper.loadSingle(request.getApiData().getApiId(), "openapi_scriptapi");
        String script = api.getString("prescript_tag");
        // A copy, so binding aliases never changes the request's own data. An alias with the same
        // name as a request parameter replaces that parameter because it is put later.
        Map<String, Object> vars = new HashMap<>(request.getData() == null ? Collections.emptyMap() : request.getData());
        for (DynamicObject resource : api.getDynamicObjectCollection("resourceentity")) {
            DynamicObject ref = resource.getDynamicObject("res_ref");
            if (ref != null) {
                String url = ref.getString("urlformat");
                // The closure captures this request's headers, so every nested call carries the
                // caller's headers; rows without a referenced API bind nothing.
                vars.put(resource.getString("res_alias"), (Function<Object, Object>) data -> invoke(url, data, request.getHeaders()));
            }
        }
        OpenApiScript expr = OpenApiScriptUtil.compileExpr(script);
        // A script such as "a + b" runs as an expression. "return a + b" fails expression
        // compilation and runs as a full body.
        Object result = (expr != null ? expr : OpenApiScript.compile(script)).eval(vars);
        // The elapsed time covers loading, compiling and running, in milliseconds cast to int.
        return ApiServiceData.of(true, new OpenApiResponse<>(result, null), (int) (System.currentTimeMillis() - start), null);
    }

    @SuppressWarnings("unchecked")
    private static Object invoke(String url, Object data, Map<String, String> headers) {
        OpenApiData apiData = OpenApiDataServiceFactory.getOpenApiDataService().getOpenApiData(url);
        if (apiData == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "Cannot found OpenAPI(or disabled), url:%s", url);
        }
        ApiServiceType type = apiData.getApiServiceType();
        OpenApiAction action = type == ApiServiceType.SCRIPT ? OpenApiServiceManager.getScriptAction()
                : type == ApiServiceType.CUSTOM ? OpenApiServiceManager.getCustomAction() : OpenApiServiceManager.getOperationAction();
        ApiServiceData<Object> result = action.execute(new OpenApiRequest<>(url, Collections.emptyMap(), ApiUtil.getServiceApiData(apiData),
                data instanceof Map ? (Map<String, Object>) data : new HashMap<>(), headers));
        if (!result.isSuccess()) {
            throw result.getException() != null ? result.getException()
                    : new OpenApiException(ApiErrorCode.ERROR, "Call OpenAPI failed, url:%s", url);
        }
        return result.getResponse() == null ? null : result.getResponse().getData();
    }
}
