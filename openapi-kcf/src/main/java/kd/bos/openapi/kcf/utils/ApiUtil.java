/*
 * Static helpers for the open API request layer: they cut the API path out of the servlet request
 * URI, create objects by reflection, test the Accept and Content-Type headers, and copy an
 * OpenApiData definition into a ServiceApiData. The no-argument header checks read the request
 * held by OpenApiContext on each call. With no request set, they behave as if the header were
 * empty. Reflection failures surface as OpenApiException with an internal-error code.
 */
package kd.bos.openapi.kcf.utils;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

public class ApiUtil
{

    public static String getRequestPath(HttpServletRequest request)
    {
        String servletPath = request.getServletPath();
        String requestURI = request.getRequestURI();
        // The servlet path is matched as plain text after the context path and must occur in the
        // URI. For "/ierp/kapi/v2/x" with servlet path "/kapi" the result is "/v2/x".
        int start = requestURI.indexOf(servletPath, request.getContextPath().length());
        return requestURI.substring(start + servletPath.length());
    }

    /**
     * Uses the public no-argument constructor; any exception is wrapped, and the message carries
     * the canonical class name and the cause's message.
     */
    public static Object newInstance(Class<?> clazz)
    {
        try
        {
            return clazz.newInstance();
        }
        catch (Exception ex)
        {
            throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "An error occurred while creating new class:" + clazz.getCanonicalName()
                            + ",Reason:" + ex.getMessage());
        }
    }

    /**
     * The name must be fully qualified. An unknown class fails in Class.forName and is wrapped the
     * same way as a failing constructor.
     */
    public static Object newInstance(String className)
    {
        try
        {
            Class<?> clazz = Class.forName(className);
            return clazz.newInstance();
        }
        catch (Exception ex)
        {
            throw new OpenApiException(ex, ApiErrorCode.HTTP_INTERNAL_ERROR,
                    "An error occurred while creating new class:" + className + ",Reason:"
                            + ex.getMessage());
        }
    }

    public static boolean isAcceptType(String mediaType)
    {
        // With no current request the header counts as empty, so the result is false.
        String accept =
                OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequest().getHeader(
                        "Accept");
        return isAcceptType(mediaType, accept);
    }

    public static boolean isAcceptType(String mediaType, String httpAccept)
    {
        if (StringUtil.isEmpty(httpAccept))
        {
            return false;
        }
        return httpAccept.contains(mediaType);
    }

    public static boolean isContentType(String mediaType)
    {
        String contentType =
                OpenApiContext.getRequest() == null ? "" : OpenApiContext.getRequest().getHeader(
                        "Content-Type");
        return isContentType(mediaType, contentType);
    }

    /**
     * A missing header is treated as application/json. The test is reversed there, so asking for
     * "json" or "application/json" gives true and "text/xml" gives false.
     */
    public static boolean isContentType(String mediaType, String httpContextType)
    {
        String defaultMediaType = "application/json";
        if (StringUtil.isEmpty(httpContextType))
        {
            return defaultMediaType.contains(mediaType);
        }
        return httpContextType.contains(mediaType);
    }

    /**
     * Matches either SOAP content type. An empty value falls back to the JSON default, so it is
     * never SOAP.
     */
    public static boolean isSoap(String contextType)
    {
        return ApiUtil.isContentType("text/xml", contextType)
                || ApiUtil.isContentType("application/soap+xml", contextType);
    }

    /**
     * Read from the current RequestContext rather than from the HTTP request.
     */
    public static String getThirdAppId()
    {
        return RequestContext.get().getApi3rdAppId();
    }

    /**
     * A null input gives null. The HTTP method and service type are dereferenced, so both must be
     * non-null. They are stored as the method's name and the type's toString.
     */
    public static ServiceApiData getServiceApiData(OpenApiData openApiData)
    {
        if (openApiData == null)
        {
            return null;
        }
        ServiceApiData serviceApiData = new ServiceApiData();
        serviceApiData.setApiId(openApiData.getApiId());
        serviceApiData.setApiNumber(openApiData.getApiNumber());
        serviceApiData.setBizObject(openApiData.getBizObject());
        serviceApiData.setAppId(openApiData.getAppId());
        serviceApiData.setAppRealId(openApiData.getAppRealId());
        serviceApiData.setCloudId(openApiData.getCloudId());
        serviceApiData.setUrl(openApiData.getUrl());
        serviceApiData.setHttpMethod(openApiData.getHttpMethod().getName());
        serviceApiData.setApiServiceType(openApiData.getApiServiceType().toString());
        serviceApiData.setClassName(openApiData.getClassName());
        serviceApiData.setMethodName(openApiData.getMethodName());
        serviceApiData.setDesensitize(openApiData.isDesensitize());
        serviceApiData.setApiOperationType(openApiData.getApiOperationType());
        serviceApiData.setMuliLang(openApiData.isMuliLang());
        return serviceApiData;
    }
}
