/*
 * Serves a minimal WSDL for one API. isWsdl detects a request whose whole query string is wsdl.
 * makeWsdl builds a single document/literal operation whose input and output elements are
 * xsd:anyType, writes it to the response as UTF-8, and stores the same text as the context's
 * output parameter. Element and port names come from the API data with fallbacks, and each
 * inserted value passes through escape.
 */
package kd.bos.openapi.kcf.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;

/**
 * 接口的WSDL（document/literal，SOAP 1.1），请求地址加 ?wsdl 取得
 */
public class WsdlUtil {

    public static boolean isWsdl(HttpServletRequest req) {
        // Only an exact match counts, ignoring case: ?WSDL matches, ?wsdl&x=1 does not, and a
        // missing query string gives false.
        return "wsdl".equalsIgnoreCase(req.getQueryString());
    }

    /**
     * 命名空间、输入与输出节点名取自接口配置，服务地址为请求地址
     */
    public static void makeWsdl(HttpServletRequest req, HttpServletResponse resp, OpenApiData data) {
        String ns = escape(StringUtil.isEmpty(data.getNamespace()) ? "http://openapi.vendor.example" : data.getNamespace());
        // The input element defaults to the API number; e.g. number save with no WS settings gives
        // elements save and saveResponse, message saveRequest, and portType savePortType.
        String in = escape(StringUtil.isEmpty(data.getWsInputParam()) ? data.getApiNumber() : data.getWsInputParam());
        String out = escape(StringUtil.isEmpty(data.getWsOutputParam()) ? in + "Response" : data.getWsOutputParam());
        String name = escape(data.getApiNumber());
        // The request message is named in + "Request", while the response message reuses out
        // itself; the operation's input and output below reference exactly these names.
        String wsdl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:kapi=\"" + ns + "\" targetNamespace=\"" + ns + "\">\n"
                + "  <wsdl:types>\n    <xsd:schema targetNamespace=\"" + ns + "\" elementFormDefault=\"qualified\">\n"
                + "      <xsd:element name=\"" + in + "\" type=\"xsd:anyType\"/>\n"
                + "      <xsd:element name=\"" + out + "\" type=\"xsd:anyType\"/>\n    </xsd:schema>\n  </wsdl:types>\n"
                + "  <wsdl:message name=\"" + in + "Request\"><wsdl:part name=\"parameters\" element=\"kapi:" + in + "\"/></wsdl:message>\n"
                + "  <wsdl:message name=\"" + out + "\"><wsdl:part name=\"parameters\" element=\"kapi:" + out + "\"/></wsdl:message>\n"
                + "  <wsdl:portType name=\"" + name + "PortType\">\n    <wsdl:operation name=\"" + in + "\">\n"
                + "      <wsdl:input message=\"kapi:" + in + "Request\"/>\n      <wsdl:output message=\"kapi:" + out + "\"/>\n"
                + "    </wsdl:operation>\n  </wsdl:portType>\n"
                + "  <wsdl:binding name=\"" + name + "Binding\" type=\"kapi:" + name + "PortType\">\n"
                + "    <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
                + "    <wsdl:operation name=\"" + in + "\">\n      <soap:operation soapAction=\"\"/>\n"
                + "      <wsdl:input><soap:body use=\"literal\"/></wsdl:input>\n"
                + "      <wsdl:output><soap:body use=\"literal\"/></wsdl:output>\n    </wsdl:operation>\n  </wsdl:binding>\n"
                + "  <wsdl:service name=\"" + name + "Service\">\n    <wsdl:port name=\"" + name + "Port\" binding=\"kapi:" + name + "Binding\">\n"
                + "      <soap:address location=\"" + escape(req.getRequestURL().toString()) + "\"/>\n    </wsdl:port>\n"
                + "  </wsdl:service>\n</wsdl:definitions>";
        try {
            // The content type is set before any body bytes are written.
            resp.setContentType("text/xml;charset=UTF-8");
            resp.getOutputStream().write(wsdl.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure becomes an OpenApiException with the internal-error code, and the
            // context output below is then not set.
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "Write wsdl error: %s", e.getMessage());
        }
        // Set only after a successful write, so the context records exactly the text that was
        // served.
        OpenApiContext.setOutputParameter(wsdl);
    }

    private static String escape(String text) {
        // & is replaced first, so the & of the entities added afterwards is not escaped again; >
        // and ' are left as they are, which XML allows inside a double-quoted attribute; null
        // becomes "".
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
