/*
 * Converts the API document model into a map of Markdown fragments, one per page area. mapToMd
 * reads the data map and its baseinfo and builds the basic-info table directly. The header,
 * request, response and error tables go through params, which flattens nested parameters with
 * addRows and renders them with table. Example texts become fenced code blocks. Missing maps
 * default to empty, so a bare model still yields every key.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ResSystemType;

/**
 * 接口文档页：把文档数据（data 下的 baseinfo、headerData、bodyData 或 queryData、respData、各示例与错误码）转为各区域的 Markdown
 */
public class ApiDocJsonToMd {

    private static final String FP = ResSystemType.FORM_PLUGIN.getType();

    /**
     * 键：str 基本信息，mkheader 请求头，mkbody 请求参数，mkresp 返回参数，str1 错误码，str2、str3 返回与请求示例的标题，
     * jsonbody、xmlbody、soap1body、soap2body 与 jsonResp、xmlResp、soap1Resp、soap2Resp 为各格式的示例
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> mapToMd(String nodeId, LinkedHashMap<String, Object> docModel) {
        // A missing data or baseinfo gives an empty map, so the cells render blank instead of
        // failing. A value of another type fails the cast.
        Map<String, Object> data = (Map<String, Object>) docModel.getOrDefault("data", Collections.emptyMap());
        Map<String, Object> base = (Map<String, Object>) data.getOrDefault("baseinfo", Collections.emptyMap());
        Map<String, String> md = new HashMap<>();
        // One header row of seven labels and one data row.
        md.put("str", "## " + s(data.get("name")) + "\n\n" + table(new String[] {
                ResManager.loadKDString("编码", "ApiDocJsonToMd_0", FP), ResManager.loadKDString("请求地址", "ApiDocJsonToMd_1", FP),
                ResManager.loadKDString("请求方式", "ApiDocJsonToMd_2", FP), ResManager.loadKDString("版本", "ApiDocJsonToMd_3", FP),
                ResManager.loadKDString("适用版本", "ApiDocJsonToMd_4", FP), ResManager.loadKDString("创建人", "ApiDocJsonToMd_5", FP),
                ResManager.loadKDString("描述", "ApiDocJsonToMd_6", FP)}, Collections.singletonList(new Object[] {data.get("number"),
                base.get("urlformat"), base.get("httpmethod"), base.get("version"), base.get("cosmicver"), base.get("creator"),
                base.get("discription")})));
        md.put("mkheader", title(ResManager.loadKDString("请求头参数", "ApiDocJsonToMd_7", FP)) + params(data.get("headerData"), "headername", null, "headerdes", "headervalue"));
        // The presence of the queryData key alone selects the Query table over the request-body
        // table, even when its value is null.
        boolean get = data.containsKey("queryData");
        md.put("mkbody", (get ? title(ResManager.loadKDString("Query参数", "ApiDocJsonToMd_8", FP)) : title(ResManager.loadKDString("请求体参数", "ApiDocJsonToMd_9", FP)))
                + params(data.get(get ? "queryData" : "bodyData"), "paramname", "paramtype", "bodyparamdes", "example"));
        md.put("mkresp", title(ResManager.loadKDString("返回参数", "ApiDocJsonToMd_10", FP)) + params(data.get("respData"), "respparamname", "respparamtype", "respdes", "respexample"));
        // Two tables separated by a blank line: error messages, then error-code descriptions. Both
        // have empty type and example columns.
        md.put("str1", title(ResManager.loadKDString("错误码", "ApiDocJsonToMd_11", FP)) + params(data.get("errorData"), "errorCode", null, "errorMsg", null)
                + "\n" + params(data.get("errorCodeData"), "errorCode", null, "errorCodeDesc", null));
        md.put("str2", title(ResManager.loadKDString("返回结构示例", "ApiDocJsonToMd_12", FP)));
        md.put("str3", title(ResManager.loadKDString("请求结构示例", "ApiDocJsonToMd_13", FP)));
        String[] suffixes = {"Example", "ExampleXml", "ExampleSoap1", "ExampleSoap2"};
        String[] bodyKeys = {"jsonbody", "xmlbody", "soap1body", "soap2body"};
        String[] respKeys = {"jsonResp", "xmlResp", "soap1Resp", "soap2Resp"};
        // Index 0 uses a json fence and the others use xml. bodyExample fills jsonbody, and
        // respExampleSoap2 fills soap2Resp.
        for (int i = 0; i < suffixes.length; i++) {
            md.put(bodyKeys[i], code(i == 0 ? "json" : "xml", data.get("body" + suffixes[i])));
            md.put(respKeys[i], code(i == 0 ? "json" : "xml", data.get("resp" + suffixes[i])));
        }
        return md;
    }

    private static String title(String text) {
        return "### " + text + "\n\n";
    }

    private static String code(String lang, Object text) {
        // Null gives an empty string, so that area shows nothing at all.
        return text == null ? "" : "```" + lang + "\n" + text + "\n```";
    }

    /**
     * 参数表：名称、类型、必填、说明、示例；子参数（items）缩进列在其上级之后
     */
    private static String params(Object rows, String nameKey, String typeKey, String descKey, String exampleKey) {
        List<Object[]> lines = new ArrayList<>();
        addRows(lines, rows, 0, nameKey, typeKey, descKey, exampleKey);
        return table(new String[] {ResManager.loadKDString("名称", "ApiDocJsonToMd_14", FP), ResManager.loadKDString("类型", "ApiDocJsonToMd_15", FP),
                ResManager.loadKDString("必填", "ApiDocJsonToMd_16", FP), ResManager.loadKDString("说明", "ApiDocJsonToMd_17", FP),
                ResManager.loadKDString("示例", "ApiDocJsonToMd_18", FP)}, lines);
    }

    @SuppressWarnings("unchecked")
    private static void addRows(List<Object[]> lines, Object rows, int level, String nameKey, String typeKey, String descKey, String exampleKey) {
        // A value that is not a List, including null, adds no lines, leaving only the table
        // header.
        for (Object item : rows instanceof List ? (List<Object>) rows : Collections.emptyList()) {
            Map<String, Object> row = (Map<String, Object>) item;
            // The marker repeats once per level: level 2 gives "└ └ name". The required column
            // always reads the must key, and a null typeKey or exampleKey yields an empty cell.
            lines.add(new Object[] {String.join("", Collections.nCopies(level, "└ ")) + s(row.get(nameKey)),
                    typeKey == null ? "" : row.get(typeKey), row.get("must"), row.get(descKey), exampleKey == null ? "" : row.get(exampleKey)});
            // Recursion depth follows the nesting of items. Children are listed directly after
            // their parent, before the next sibling.
            addRows(lines, row.get("items"), level + 1, nameKey, typeKey, descKey, exampleKey);
        }
    }

    private static String table(String[] head, List<Object[]> rows) {
        // With five headers the header becomes "| A | B | C | D | E |" followed by a separator row
        // of five " --- |" cells.
        StringBuilder md = new StringBuilder("| ").append(String.join(" | ", head)).append(" |\n|");
        for (int i = 0; i < head.length; i++) {
            md.append(" --- |");
        }
        for (Object[] row : rows) {
            md.append("\n|");
            for (Object cell : row) {
                // Pipes are escaped and newlines flattened, so a cell stays in its row: "a|b"
                // becomes "a\|b".
                md.append(' ').append(s(cell).replace("|", "\\|").replace("\n", " ")).append(" |");
            }
        }
        return md.append('\n').toString();
    }

    private static String s(Object value) {
        // Null becomes an empty string for both headings and cells.
        return value == null ? "" : value.toString();
    }
}
