/*
 * Serves a custom API call by reflection. execute finds the target method, then binds and converts
 * each parameter from the request data and passes it through validate. It then calls invoke, which
 * turns any exception thrown by the method into an OpenApiException. The timed result is wrapped
 * as ApiServiceData and counts as success unless it is a CustomApiResult whose status is false.
 */
package kd.bos.openapi.base.custom;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.openapi.api.OpenApiAction;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;

/**
 * 自定义API：取应用中的自定义API类实例，请求数据绑定到方法参数（{@code @ApiRequestBody} 为整个请求数据，
 * {@code @ApiParam} 为同名参数，无注解时按参数名），经参数上的校验注解校验后调用；返回 CustomApiResult 时按其状态、错误码与信息作答
 */
public class CustomApiAction implements OpenApiAction {

    @Override
    public ApiServiceType getServiceType() {
        return ApiServiceType.CUSTOM;
    }

    @Override
    public ApiServiceData<Object> execute(OpenApiRequest<Map<String, Object>> request) {
        ServiceApiData api = request.getApiData();
        Object instance = CustomApiUtil.getInstance(api.getAppId(), api.getClassName());
        // The first public method with the configured name wins; with overloads, which one comes
        // first depends on getMethods, whose order is unspecified.
        Method method = instance == null ? null : Arrays.stream(instance.getClass().getMethods())
                .filter(m -> m.getName().equals(api.getMethodName())).findFirst().orElse(null);
        // A missing instance or method ends the call as HTTP not found.
        if (method == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_NOT_FOUND, "Cannot found method %s of %s", api.getMethodName(), api.getClassName());
        }
        // A request without data binds against an empty map, so every non-body parameter gets
        // null.
        Map<String, Object> data = request.getData() == null ? Collections.emptyMap() : request.getData();
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            ApiParam apiParam = parameter.getAnnotation(ApiParam.class);
            // Without @ApiParam the name comes from reflection, which matches the source name only
            // when the class was compiled with parameter names; otherwise it is arg0, arg1 and so
            // on.
            String name = apiParam != null ? apiParam.value() : parameter.getName();
            Object value = parameter.isAnnotationPresent(ApiRequestBody.class) ? data : data.get(name);
            // fastjson converts the raw value to the declared generic type, e.g. a JSON array to
            // List<Long>.
            value = TypeUtils.cast(value, parameter.getParameterizedType(), ParserConfig.getGlobalInstance());
            // Validation runs on the converted value, before any primitive default is substituted.
            validate(parameter, name, value);
            // A null for a primitive parameter becomes that type's default through a one-element
            // array: 0 for int, false for boolean.
            args[i] = value == null && parameter.getType().isPrimitive() ? Array.get(Array.newInstance(parameter.getType(), 1), 0) : value;
        }
        long start = System.currentTimeMillis();
        Object result = invoke(instance, method, args);
        // The cost is the milliseconds spent in the method call alone, excluding binding and
        // validation.
        int cost = (int) (System.currentTimeMillis() - start);
        if (result instanceof CustomApiResult) {
            CustomApiResult<?> apiResult = (CustomApiResult<?>) result;
            OpenApiResponse<Object> response = new OpenApiResponse<>(apiResult.getData(), null);
            if (!apiResult.isStatus()) {
                // A failed result is reported with the result's own message, and its own error
                // code replaces the generic one through the overridden getCode.
                return ApiServiceData.of(false, response, cost, new OpenApiException(ApiErrorCode.ERROR, apiResult.getMessage()) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public String getCode() {
                        return apiResult.getErrorCode();
                    }
                });
            }
            return ApiServiceData.of(true, response, cost, null);
        }
        // Any other return value, null included, is sent back as successful data.
        return ApiServiceData.of(true, new OpenApiResponse<>(result, null), cost, null);
    }

    /**
     * 参数上带 @Constraint 的注解（如 @ApiParam、@ApiRequestBody）由其校验器校验，不通过时以注解的 message 作答
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void validate(Parameter parameter, String name, Object value) {
        for (Annotation annotation : parameter.getAnnotations()) {
            // Only annotations meta-annotated with @Constraint are checked, and each of their
            // validator classes is created anew on every call.
            Constraint constraint = annotation.annotationType().getAnnotation(Constraint.class);
            for (Class<? extends ConstraintValidator<?, ?>> validatorClass : constraint == null ? new Class[0] : constraint.validatedBy()) {
                try {
                    ConstraintValidator validator = validatorClass.getDeclaredConstructor().newInstance();
                    validator.initialize(annotation);
                    // Validators are called with a null context.
                    if (!validator.isValid(value, null)) {
                        // The failure message is read from the annotation's message element by
                        // reflection.
                        throw new OpenApiException(ApiErrorCode.Data_Invalid, "%s %s", name, annotation.annotationType().getMethod("message").invoke(annotation));
                    }
                } catch (ReflectiveOperationException e) {
                    throw new OpenApiException(e, ApiErrorCode.ERROR, "%s", OpenApiExceptionUtil.getExceptionMessage(e));
                }
            }
        }
    }

    private static Object invoke(Object instance, Method method, Object[] args) {
        try {
            return method.invoke(instance, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // The method's own exception is unwrapped; an OpenApiException passes through
            // unchanged, and anything else is wrapped with code ERROR.
            throw cause instanceof OpenApiException ? (OpenApiException) cause
                    : new OpenApiException(cause, ApiErrorCode.ERROR, "%s", OpenApiExceptionUtil.getExceptionMessage(cause));
        } catch (IllegalAccessException e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR, "%s", e.getMessage());
        }
    }
}
