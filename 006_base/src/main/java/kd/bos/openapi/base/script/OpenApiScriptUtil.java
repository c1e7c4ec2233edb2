package kd.bos.openapi.base.script;

import java.util.Map;

import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 表达式脚本：只有一行、本身是一个表达式的脚本，其值即结果（不用 return）
 */
public class OpenApiScriptUtil {

    public static boolean isExprScript(String script) {
        String expr = script == null ? "" : script.trim();
        if (expr.isEmpty() || expr.contains("\n")) {
            return false;
        }
        try {
            toScript(expr);
            return true;
        } catch (OpenApiException e) {
            return false;
        }
    }

    public static Object handleExpr(String script, Map<String, Object> vars) {
        return toScript(script.trim()).eval(vars);
    }

    private static OpenApiScript toScript(String expr) {
        return OpenApiScript.compile("return (" + expr + "\n);");
    }
}
