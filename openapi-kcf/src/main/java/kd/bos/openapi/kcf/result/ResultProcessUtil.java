/*
 * Turns call outcomes into the response body and headers. processResult maps ApiServiceData onto
 * an OpenApiResult and passes it through the security service. writeContextResult then stores the
 * result in the current OpenApiContext, writes it and records the text as the output parameter.
 * processException follows the same path for the exception recorded in the context.
 * processResultHandler and processAuthResult write without touching the context. Every path ends
 * in the four-argument write, which decides the HTTP status, the headers, the format and the
 * charset.
 */
package kd.bos.openapi.kcf.result;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.XmlUtil;
import kd.bos.openapi.common.wsdl.SoapUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.kcf.context.ParameterHelper;
import kd.bos.openapi.kcf.spi.OpenApiServiceManager;
import kd.bos.openapi.kcf.utils.ApiStreamUtil;
import kd.bos.openapi.kcf.utils.ApiUtil;
import kd.bos.openapi.kcf.utils.OpenApiExceptionUtil;
import kd.bos.service.authorize.model.ApiCommonResult;

/**
 * 写出统一返回报文 {status, errorCode, message, data}：
 * 请求为xml（ParameterHelper 在响应头 Accept 记下）时写xml，Content-Type 为soap时写soap，否则写json；
 * 失败且错误码为4xx/5xx时用它作http状态。
 */
public class ResultProcessUtil {

    /**
     * 接口执行器的结果；没有结果（如AI接口）时为成功的空报文
     */
    public static void processResult(ApiServiceData<Object> apiServiceData) {
        // Starting from an empty success means that a null apiServiceData, or a successful one
        // without a response, is still written as status true with null data.
        OpenApiResult result = OpenApiResult.builder().success(null);
        if (apiServiceData != null) {
            // This dereferences the bound context, so processResult needs an OpenApiContext
            // whenever apiServiceData is non-null.
            OpenApiContext.getContext().setModelTimeCost(apiServiceData.getCost());
            OpenApiResponse<Object> response = apiServiceData.getResponse();
            if (response != null) {
                result.setData(response.getData());
                // Headers returned by the action are copied onto the servlet response before the
                // body is written.
                ParameterHelper.setResponseHeaders(OpenApiContext.getResponse(), response.getHeaders());
            }
            if (!apiServiceData.isSuccess()) {
                OpenApiException ex = apiServiceData.getException();
                result.setStatus(false);
                // A failure with no exception falls back to the HTTP_BAD_REQUEST status code as
                // the error code and a null message; any data set above stays on the failed
                // result.
                result.setErrorCode(ex == null ? ApiErrorCode.HTTP_BAD_REQUEST.getStatusCode() : ex.getCode());
                result.setMessage(ex == null ? null : ex.getMessage());
            }
        }
        // 第三方应用的加密策略：返回加密、加签的报文
        OpenApiData data = OpenApiContext.getOpenApiData();
        // secureResult returns either the same result or a replacement, and the identity check at
        // the next line tells which. A replacement is serialized to JSON and written as is, which
        // forces application/json whatever the Accept or content type.
        Object answer = OpenApiServiceManager.getApiSecurityService().secureResult(data == null ? null : data.getUrl(), result);
        writeContextResult(result, answer != result ? JSON.toJSONString(answer) : null);
    }

    /**
     * 上下文中记录的异常
     */
    public static void processException() {
        // The recorded throwable is converted into a result by OpenApiExceptionUtil and written by
        // type; no security processing is applied here.
        writeContextResult(OpenApiExceptionUtil.handleException(OpenApiContext.getContext().getException()), null);
    }

    /**
     * 没有接口上下文时写出结果，返回写出的报文
     */
    public static String processResultHandler(String contentType, OpenApiResult result, HttpServletResponse response) {
        return write(contentType, result, response);
    }

    /**
     * 认证失败的结果
     */
    public static void processAuthResult(HttpServletRequest request, HttpServletResponse response, ApiCommonResult result) {
        // The request's content type is passed on, so a SOAP caller gets a SOAP reply. The auth
        // code becomes the error code and can therefore set the HTTP status.
        write(request.getContentType(), getResult(false, result.getCode(), result.getMessage()), response);
    }

    private static OpenApiResult getResult(boolean status, String errorCode, String message) {
        OpenApiResult result = new OpenApiResult();
        result.setStatus(status);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    private static void writeContextResult(OpenApiResult result, String json) {
        // The result is stored before writing, so the context holds it even if the write throws;
        // the output parameter is set only after a successful write.
        OpenApiContext.setResult(result);
        HttpServletRequest request = OpenApiContext.getRequest();
        String text = write(request == null ? null : request.getContentType(), result, json, OpenApiContext.getResponse());
        OpenApiContext.setOutputParameter(text);
    }

    private static String write(String contentType, OpenApiResult result, HttpServletResponse response) {
        return write(contentType, result, null, response);
    }

    /**
     * @param json 已成的json报文，null 时按类型写出 result
     */
    private static String write(String contentType, OpenApiResult result, String json, HttpServletResponse response) {
        // A success always leaves the servlet status unchanged. A failure's error code is
        // converted by toHttpStatus, and only a positive value is applied, so a code that maps to
        // 0 or less keeps the current status.
        int status = result.isStatus() ? 0 : OpenApiExceptionUtil.toHttpStatus(result.getErrorCode());
        if (status > 0) {
            response.setStatus(status);
        }
        // 结果状态与消息（URL编码）也写在响应头，调用方不解析报文即可判断
        response.setHeader("OpenApi-Status", String.valueOf(result.isStatus()));
        if (result.getMessage() != null) {
            // The message is URL-encoded as UTF-8 so that any text fits in a header value; for
            // example a b becomes a+b.
            response.setHeader("OpenApi-Message", URLEncoder.encode(result.getMessage(), StandardCharsets.UTF_8));
        }
        String text;
        String type;
        // Accept is read from the response, not the request, so XML output depends on that header
        // having been set on the response earlier in the call.
        String accept = response.getHeader("Accept");
        // Precedence is: ready-made JSON first, then an XML Accept, then a SOAP content type, and
        // JSON otherwise.
        if (json != null) {
            text = json;
            type = "application/json";
        } else if (ApiUtil.isAcceptType("application/xml", accept)) {
            text = XmlUtil.objectToXml(result);
            type = "application/xml";
        } else if (ApiUtil.isSoap(contentType)) {
            RestSoapType soapType = ApiUtil.isContentType("text/xml", contentType) ? RestSoapType.SOAP1_1 : RestSoapType.SOAP1_2;
            OpenApiData data = OpenApiContext.getOpenApiData();
            String out = data == null ? null : data.getWsOutputParam();
            text = SoapUtil.getSoapXml(result, soapType, data == null ? null : data.getNamespace(),
                    out == null || out.isEmpty() ? "response" : out);
            type = soapType == RestSoapType.SOAP1_1 ? "text/xml" : "application/soap+xml";
        } else {
            // WriteMapNullValue keeps null fields, so a success with no data still serializes data
            // as null and the four-field shape stays the same.
            text = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);
            type = "application/json";
        }
        // The same charset is used for the Content-Type header and for encoding the bytes, so the
        // declared and actual encodings match.
        Charset charset = ApiStreamUtil.getAcceptCharset();
        try {
            response.setContentType(type + ";charset=" + charset.name());
            // The status and headers are already set when this write fails; the IOException is
            // rethrown as HTTP_INTERNAL_ERROR.
            response.getOutputStream().write(text.getBytes(charset));
        } catch (IOException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "Write response error: %s", e.getMessage());
        }
        // The written text is returned so callers can log it or store it as the output parameter.
        return text;
    }
}
