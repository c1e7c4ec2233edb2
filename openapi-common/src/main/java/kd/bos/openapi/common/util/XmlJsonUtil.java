/*
 * Parses XML text with dom4j and turns the elements below the root into an insertion-ordered
 * fastjson object, recursing into any element that has child elements. Leaf elements become their
 * text, repeated names collect into a JSONArray, and a caller-supplied name set forces an array
 * even for a single occurrence. The root's own name and all attributes are not carried into the
 * result.
 */
package kd.bos.openapi.common.util;

import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * xml报文转json：根节点的子节点成为json的属性，同名节点成为数组
 */
public class XmlJsonUtil {

    public static JSONObject documentToJSONObject(String xml) {
        return documentToJSONObject(xml, null, false);
    }

    /**
     * @param multiValueNames 即使只出现一次也按数组处理的节点名
     * @param soap            true时去掉节点名的命名空间前缀（如soapenv:Body取Body）
     */
    public static JSONObject documentToJSONObject(String xml, Set<String> multiValueNames, boolean soap) {
        Document document;
        try {
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            // Malformed XML is rethrown as OpenApiException with code Data_Invalid, keeping the
            // parser's message.
            throw new OpenApiException(e, ApiErrorCode.Data_Invalid, "Parse xml error: %s", e.getMessage());
        }
        return elementToJSONObject(document.getRootElement(), multiValueNames, soap);
    }

    private static JSONObject elementToJSONObject(Element element, Set<String> multiValueNames, boolean soap) {
        // The true flag makes fastjson use an ordered map, so keys keep document order.
        JSONObject json = new JSONObject(true);
        List<Element> children = element.elements();
        for (Element child : children) {
            // In soap mode the local name is the key, so soapenv:Body becomes Body; otherwise the
            // prefix stays in the key.
            String name = soap ? child.getName() : child.getQualifiedName();
            // An element with child elements becomes a nested object and its own text is dropped;
            // an empty leaf gives "".
            Object value = child.elements().isEmpty() ? child.getText()
                    : elementToJSONObject(child, multiValueNames, soap);
            Object old = json.get(name);
            // Trace for <a>1</a><a>2</a><a>3</a>: the first is put as "1", the second wraps both
            // into ["1","2"], and the third appends, giving ["1","2","3"].
            if (old instanceof JSONArray) {
                ((JSONArray) old).add(value);
            } else if (old != null) {
                JSONArray array = new JSONArray();
                array.add(old);
                array.add(value);
                json.put(name, array);
            } else if (multiValueNames != null && multiValueNames.contains(name)) {
                JSONArray array = new JSONArray();
                array.add(value);
                json.put(name, array);
            } else {
                json.put(name, value);
            }
        }
        return json;
    }
}
