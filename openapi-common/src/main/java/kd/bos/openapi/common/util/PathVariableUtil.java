/*
 * Detects {name} path variables in API addresses and reduces an address to its format with the
 * variable names removed.
 */
package kd.bos.openapi.common.util;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * 带路径变量的接口地址，如 /v2/app/bill/{id}
 */
public class PathVariableUtil {

    /**
     * A variable is a brace pair around a non-empty name that contains no slash and no brace.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{[^/{}]+}");

    public static boolean isPathVariableUri(String uri) {
        return uri != null && VARIABLE.matcher(uri).find();
    }

    /**
     * 地址的格式：路径变量都换成 {}，变量名不同而格式相同的地址调用时无法区分。
     * 例：/v2/app/bill/{id} 得到 /v2/app/bill/{}；括号不成对或变量名为空时抛出 Data_Invalid
     */
    public static String getPathVariableFormat(String uri) {
        String format = VARIABLE.matcher(uri).replaceAll("{}");
        // Rejects an empty {} in the input, and any brace left after the {} placeholders are
        // removed, such as in /v2/{id or {a/b}.
        if (uri.contains("{}") || format.replace("{}", "").matches(".*[{}].*")) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请求地址%s中的路径变量格式不正确。",
                    "PathVariableUtil_0", ResSystemType.BASE.getType()), uri);
        }
        return format;
    }
}
