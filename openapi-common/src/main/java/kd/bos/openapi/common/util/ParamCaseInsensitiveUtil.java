/*
 * Fixed set of header and query names that are treated case-insensitively.
 */
package kd.bos.openapi.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 名称不区分大小写的请求头与查询参数，统一按小写保存和读取
 */
public class ParamCaseInsensitiveUtil {

    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "openapiauth", "signature", "client_id", "username", "access_token", "accesstoken", "jwt"));

    /**
     * The caller must lower-case the name first: Signature returns false, while signature returns
     * true.
     */
    public static boolean isCaseInsensitiveKey(String lowerCaseKey) {
        return KEYS.contains(lowerCaseKey);
    }
}
