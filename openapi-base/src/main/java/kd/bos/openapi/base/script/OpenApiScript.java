/*
 * Wraps a compiled Rhino JavaScript program that runs as one function call, and converts values
 * between Java and JavaScript through JSON text. compile turns the source into a reusable Script.
 * Each eval enters a Context from the shared time-limit factory, builds fresh standard objects,
 * binds the variables, runs the script and converts the result back. The deadline lives in a
 * Context thread-local that eval sets and the factory's instruction callback reads, so limits
 * apply per thread and nest.
 */
package kd.bos.openapi.base.script;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.McConfigUtil;

/**
 * 编译后的OpenAPI脚本（JavaScript）：脚本为函数体，以 return 返回结果；变量按名称可见，函数型变量可作脚本函数调用。
 * 执行超过时限（毫秒，默认取配置项 OpenApi.ScriptTimeout，未配置为10秒）时中止。
 * 结果为 Map、List、String、Number、Boolean 或 null。
 */
public class OpenApiScript {

    private static final String DEADLINE = "OpenApiScript.deadline";
    private static final ContextFactory FACTORY = new TimeLimitContextFactory();

    private final Script script;
    /**
     * Read when each instance is created; setTimeout can replace it before eval, which uses it
     * both to set the deadline and to report a timeout.
     */
    private long timeout = Long.parseLong(McConfigUtil.getPropertyByTenantWithDefault(null, "OpenApi.ScriptTimeout", "10000"));

    private OpenApiScript(Script script) {
        this.script = script;
    }

    /**
     * 语法错误时抛出异常
     */
    public static OpenApiScript compile(String source) {
        Context cx = FACTORY.enterContext();
        try {
            return new OpenApiScript(cx.compileString("(function(){" + source + "\n})()", "script", 1, null));
        } catch (RhinoException e) {
            throw scriptError(e);
        } finally {
            Context.exit();
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public Object eval() {
        return eval(Collections.emptyMap());
    }

    @SuppressWarnings("unchecked")
    public Object eval(Map<String, Object> vars) {
        Context cx = FACTORY.enterContext();
        // 脚本中调用的脚本接口在同一线程内嵌套执行，结束后恢复外层的时限
        Object outerDeadline = cx.getThreadLocal(DEADLINE);
        try {
            cx.putThreadLocal(DEADLINE, System.currentTimeMillis() + timeout);
            // A new scope per call keeps variables and globals from one eval out of the next.
            Scriptable scope = cx.initStandardObjects();
            for (Map.Entry<String, Object> var : vars.entrySet()) {
                // Function values become callable script functions. Anything else is copied in as
                // a JSON value, so scripts see plain data rather than Java objects.
                Object value = var.getValue() instanceof Function
                        ? toFunction(scope, var.getKey(), (Function<Object, Object>) var.getValue()) : toScript(cx, scope, var.getValue());
                ScriptableObject.putProperty(scope, var.getKey(), value);
            }
            // The result also passes through JSON. Script values therefore come back under
            // JSON.stringify rules, and undefined or a function gives null.
            return toJava(cx, scope, script.exec(cx, scope));
        } catch (TimeoutError e) {
            throw new OpenApiException(ApiErrorCode.ERROR, ResManager.loadKDString("脚本执行超时（%s毫秒）。", "OpenApiScript_0",
                    ResSystemType.BASE.getType()), timeout);
        } catch (RhinoException e) {
            throw scriptError(e);
        } finally {
            cx.putThreadLocal(DEADLINE, outerDeadline);
            Context.exit();
        }
    }

    private static LambdaFunction toFunction(Scriptable scope, String name, Function<Object, Object> function) {
        return new LambdaFunction(scope, name, 1, (cx, callScope, thisObj, args) ->
                toScript(cx, callScope, function.apply(args.length == 0 ? null : toJava(cx, callScope, args[0]))));
    }

    private static Object toScript(Context cx, Scriptable scope, Object value) {
        Scriptable json = (Scriptable) ScriptableObject.getProperty(scope, "JSON");
        return ScriptableObject.callMethod(cx, json, "parse", new Object[]{JSON.toJSONString(value)});
    }

    private static Object toJava(Context cx, Scriptable scope, Object value) {
        // NativeJSON.stringify returns undefined, not a string, for undefined and functions, which
        // yields null here. For example, an object {a:1} becomes the text {"a":1} and then a
        // fastjson JSONObject.
        Object json = NativeJSON.stringify(cx, scope, value, null, null);
        return json instanceof CharSequence ? JSON.parse(json.toString()) : null;
    }

    private static OpenApiException scriptError(RhinoException e) {
        return new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("脚本错误（第%1$s行）：%2$s", "OpenApiScript_1",
                ResSystemType.BASE.getType()), e.lineNumber(), e.details());
    }

    /**
     * 脚本线程中的Error不能被脚本捕获，用于中止超时的脚本
     */
    private static class TimeoutError extends Error {
        private static final long serialVersionUID = 1L;
    }

    private static class TimeLimitContextFactory extends ContextFactory {

        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setLanguageVersion(Context.VERSION_ES6);
            // 解释执行才能按指令数回调，检查时限
            cx.setOptimizationLevel(-1);
            cx.setInstructionObserverThreshold(10000);
            return cx;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            Long deadline = (Long) cx.getThreadLocal(DEADLINE);
            if (deadline != null && System.currentTimeMillis() > deadline) {
                throw new TimeoutError();
            }
        }
    }
}
