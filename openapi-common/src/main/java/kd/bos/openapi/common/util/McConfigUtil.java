/*
 * Reads settings from JVM system properties, trying the tenant-specific name first, then the plain
 * name, then the default.
 */
package kd.bos.openapi.common.util;

/**
 * 配置中心的配置项（系统属性）；按租户的配置项为 <tenantId>_<key>
 */
public class McConfigUtil {

    public static String getPropertyByTenantWithDefault(String tenantId, String key, String defaultValue) {
        String value = tenantId == null ? null : System.getProperty(tenantId + "_" + key);
        // Empty values count as missing. Example: tenant t1 with key OpenApi.SecurityLogOpen reads
        // t1_OpenApi.SecurityLogOpen first.
        if (StringUtil.isEmpty(value)) {
            value = System.getProperty(key);
        }
        return StringUtil.isEmpty(value) ? defaultValue : value;
    }

    /**
     * 是否记录认证的安全日志（请求头、参数等明细）
     */
    public static boolean isSecurityLogOpen(String tenantId) {
        // parseBoolean accepts only true, in any case; any other text is false.
        return Boolean.parseBoolean(getPropertyByTenantWithDefault(tenantId, "OpenApi.SecurityLogOpen", "false"));
    }

    /**
     * 1.0 接口日志是否记录请求与响应报文
     */
    public static boolean needWriteLogDetail() {
        return Boolean.parseBoolean(System.getProperty("OpenApi.WriteLogDetail", "false"));
    }
}
