/*
 * Serialises any object to XML text by converting it first with fastjson's JSON.toJSON and then
 * walking the result: map keys become element names, a collection under a key repeats that element
 * once per item, and other values become escaped text. objectToXml handles the header and the
 * root, appendNode writes one element, appendChildren writes the entries of a map, and newLine
 * adds optional line breaks with indentation per level.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 对象转xml：Map的键成为节点名，集合成为同名的多个节点
 */
public class XmlUtil {

    /**
     * One indent step; newLine repeats it once per level.
     */
    private static final String INDENT = "   ";

    /**
     * 带xml声明、以root为根节点的格式化报文
     */
    public static String objectToXml(Object data) {
        return objectToXml(data, "root");
    }

    /**
     * 带xml声明、以rootName为根节点的格式化报文
     */
    public static String objectToXml(Object data, String rootName) {
        return objectToXml(data, true, true, true, rootName, 0);
    }

    /**
     * @param pretty      每个节点另起一行并缩进
     * @param withHeader  带xml声明
     * @param withRoot    用rootName节点包裹数据；否则只输出数据节点
     * @param rootName    根节点名（数据为集合时也作元素名）
     * @param indentLevel 外层节点所在的缩进层级，数据节点从下一层开始
     */
    public static String objectToXml(Object data, boolean pretty, boolean withHeader, boolean withRoot,
                                     String rootName, int indentLevel) {
        StringBuilder xml = new StringBuilder();
        if (withHeader) {
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        // Converting first means beans reach the walkers as maps and lists, so they only need to
        // tell Map, Collection and scalar apart.
        Object value = JSON.toJSON(data);
        // A null or empty rootName falls back to "item".
        String itemName = StringUtil.isEmpty(rootName) ? "item" : rootName;
        if (withRoot) {
            // With a root, the root element sits at indentLevel itself and its children one level
            // deeper.
            appendNode(xml, itemName, value, pretty, indentLevel);
        } else if (value instanceof Map) {
            appendChildren(xml, (Map<?, ?>) value, pretty, indentLevel + 1);
        } else if (value instanceof Collection) {
            // Without a root, a list becomes sibling elements named after rootName: ignoring
            // indentation, [1,2] with rootName row gives <row>1</row><row>2</row>.
            for (Object item : (Collection<?>) value) {
                appendNode(xml, itemName, item, pretty, indentLevel + 1);
            }
        } else if (value != null) {
            // A bare scalar without a root is written as escaped text alone, and null writes
            // nothing.
            xml.append(escape(String.valueOf(value)));
        }
        return xml.toString();
    }

    private static void appendChildren(StringBuilder xml, Map<?, ?> map, boolean pretty, int level) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String name = String.valueOf(entry.getKey());
            // A collection under a map key repeats that key, so {"a":[1,2]} writes
            // <a>1</a><a>2</a>; a collection nested directly in a collection is wrapped instead,
            // with its items named item.
            if (entry.getValue() instanceof Collection) {
                for (Object item : (Collection<?>) entry.getValue()) {
                    appendNode(xml, name, item, pretty, level);
                }
            } else {
                appendNode(xml, name, entry.getValue(), pretty, level);
            }
        }
    }

    private static void appendNode(StringBuilder xml, String name, Object value, boolean pretty, int level) {
        newLine(xml, pretty, level);
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            appendChildren(xml, (Map<?, ?>) value, pretty, level + 1);
            // The closing tag of a container goes on its own line at the indent of the opening
            // tag; scalar elements close on the same line.
            newLine(xml, pretty, level);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                appendNode(xml, "item", item, pretty, level + 1);
            }
            newLine(xml, pretty, level);
        } else if (value != null) {
            // A null value leaves an empty element such as <name></name>.
            xml.append(escape(String.valueOf(value)));
        }
        xml.append("</").append(name).append('>');
    }

    private static void newLine(StringBuilder xml, boolean pretty, int level) {
        if (pretty) {
            xml.append('\n');
            for (int i = 0; i < level; i++) {
                xml.append(INDENT);
            }
        }
    }

    private static String escape(String text) {
        // "&" is replaced first, so the ampersands of the entities added afterwards are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
