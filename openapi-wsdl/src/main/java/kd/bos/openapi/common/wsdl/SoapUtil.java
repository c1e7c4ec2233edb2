/*
 * Converts between SOAP envelopes and JSON with static, stateless helpers. readSoapToJson parses a
 * request and returns the payload under Body. getRestSoapType and isSoapBody detect the protocol
 * by looking for envelope namespace URIs near the start of the text. getSoapXml serializes
 * response data and wraps it in an envelope whose namespace matches the given SOAP type.
 */
package kd.bos.openapi.common.wsdl;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.Set;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.RestSoapType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.XmlJsonUtil;
import kd.bos.openapi.common.util.XmlUtil;

import org.dom4j.Element;

/**
 * soap协议工具类
 */
public class SoapUtil {

    public static JSONObject readSoapToJson(String xmlBody){
        return readSoapToJson(xmlBody,null);
    }

    public static JSONObject readSoapToJson(String xmlBody, Set<String> multiValueNames) {
        JSONObject jsonObject = XmlJsonUtil.documentToJSONObject(xmlBody, multiValueNames, true);
        // The payload is the value at the first key the Body object's iterator yields; any other
        // children are ignored.
        Object body = jsonObject.get("Body");
        if (body instanceof JSONObject) {
            JSONObject bodyObject = (JSONObject) body;
            // 取Body下的第一个子节点作为数据
            Iterator<String> it = bodyObject.keySet().iterator();
            if (it.hasNext()) {
                String key = it.next();
                Object data = bodyObject.get(key);
                if(data instanceof JSONObject){
                    return (JSONObject)data;
                }
            }
        }

        // Reached when Body is absent or empty, or when its first child is a plain value rather
        // than an object.
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "Parse soap/xml error(Not a valid soap data)");

    }


    @Deprecated
    public static void doParse(JSONObject jsonObject, Element element) {
    }

    /**
     * 根据body中的soap命名空间判断请求类型
     */
    public static RestSoapType getRestSoapType(String xml) {
        if (xml == null) {
            return RestSoapType.REST;
        }
        // Only the first 200 characters are scanned, so a namespace declared later makes the
        // request count as REST.
        String xmlStr = xml.substring(0, Math.min(200, xml.length()));
        if (xmlStr.contains("http://schemas.xmlsoap.org/soap/envelope/")) {
            return RestSoapType.SOAP1_1;
        } else if (xmlStr.contains("http://www.w3.org/2003/05/soap-envelope")) {
            return RestSoapType.SOAP1_2;
        } else {
            return RestSoapType.REST;
        }
    }

    public static String getSoapXml(Object data, RestSoapType soapType, String namespace, String dataNodeName) {
        // The default namespace is only used in the kapi declaration, which exists only when
        // dataNodeName is set.
        if (StringUtil.isEmpty(namespace)) {
            namespace = "http://openapi.vendor.example";
        }
        String dataXml = "";
        String namespaceTag = "";
        String xmlns = "";

        String xml = XmlUtil.objectToXml(data, true, false, false, "", 2);
        // With an empty dataNodeName, both the serialized data and the kapi declaration are left
        // out, producing an empty Body.
        if (!StringUtil.isEmpty(dataNodeName)) {
            dataXml = "      <" + "kapi" + ":" + dataNodeName + ">" + xml + "\n      </" + "kapi"
                        + ":" + dataNodeName + ">" + "\n";
            namespaceTag = "xmlns:" + "kapi" + "=" + "\"" + namespace + "\"";
        }

        // Any other type, including REST or null, gets the SOAP 1.2 envelope namespace.
        if (soapType == RestSoapType.SOAP1_1) {
            xmlns = " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" ";
        } else {
            xmlns = " xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\" ";
        }
        return "<" + "soapenv" + ":Envelope " + xmlns + namespaceTag + ">" + "\n   <"
                      + "soapenv" + ":Header/>" + "\n   <" + "soapenv" + ":Body>" + "\n" +
                      dataXml + "   </" + "soapenv" + ":Body>" + "\n</" + "soapenv"
                      + ":Envelope>";
    }

    public static boolean isSoapBody(String body) {
        if (StringUtil.isEmpty(body)) {
            return false;
        }

        // This scans 300 characters and matches only the SOAP 1.1 URI, so a SOAP 1.2 body returns
        // false.
        if (body.length() > 300) {
            body = body.substring(0, 300);
        }

        return body.contains("http://schemas.xmlsoap.org/soap/envelope/");
    }
}
