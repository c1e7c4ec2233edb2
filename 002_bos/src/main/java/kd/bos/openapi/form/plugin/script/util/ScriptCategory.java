package kd.bos.openapi.form.plugin.script.util;

/**
 * 脚本帮助中OpenAPI脚本的分类：节点id以 OPEN_ROOT 开头
 */
public class ScriptCategory {

    public static final String OPEN_ROOT = "OPENAPI";

    public static boolean isStartsWithOpenRoot(String nodeId) {
        return nodeId != null && nodeId.startsWith(OPEN_ROOT);
    }
}
