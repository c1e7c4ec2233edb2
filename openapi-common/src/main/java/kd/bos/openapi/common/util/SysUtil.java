package kd.bos.openapi.common.util;

/**
 * 运行环境
 */
public class SysUtil {

    /**
     * 系统属性 env.type 为 "prod" 时为生产环境
     */
    public static boolean isProdEnv() {
        return "prod".equals(System.getProperty("env.type"));
    }
}
