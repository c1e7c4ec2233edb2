/*
 * Tests and runs one-line expression scripts by wrapping them in a return statement and compiling
 * them through OpenApiScript.
 */
package kd.bos.openapi.base.script;

import java.util.Map;

import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 表达式脚本：只有一行、本身是一个表达式的脚本，其值即结果（不用 return）
 */
public class OpenApiScriptUtil {

    public static boolean isExprScript(String script) {
        return compileExpr(script) != null;
    }

    /**
     * 表达式脚本编译后的脚本；不是表达式脚本时为 null
     */
    public static OpenApiScript compileExpr(String script) {
        String expr = script == null ? "" : script.trim();
        // Null, blank or multi-line text is never treated as an expression. A statement such as
        // "var a = 1" fails to compile inside return ( ... ), and that also yields null.
        if (expr.isEmpty() || expr.contains("\n")) {
            return null;
        }
        try {
            return toScript(expr);
        } catch (OpenApiException e) {
            return null;
        }
    }

    public static Object handleExpr(String script, Map<String, Object> vars) {
        return toScript(script.trim()).eval(vars);
    }

    private static OpenApiScript toScript(String expr) {
        return OpenApiScript.compile("return (" + expr + "\n);");
    }
}
