/*
 * Root id for the platform's own script-help categories, plus a prefix test on node ids; a null id
 * returns false.
 */
package kd.bos.openapi.form.plugin.script.util;

/**
 * 脚本帮助中开放平台自己的分类：节点 id 以 OPENAPI 开头
 */
public class ScriptCategory {

    public static final String OPEN_ROOT = "OPENAPI";

    public static boolean isStartsWithOpenRoot(String nodeId) {
        return nodeId != null && nodeId.startsWith(OPEN_ROOT);
    }
}
