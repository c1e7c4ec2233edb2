package kd.bos.openapi.form.plugin.script.util;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 脚本帮助中OpenAPI脚本的分类树，顶层分类的上级为 "0"
 */
public enum ScriptCategoryEnum {
    OPENAPI("0", ScriptCategory.OPEN_ROOT, new MultiLangEnumBridge("OpenAPI脚本", "ScriptCategoryEnum_0", "bos-open-formplugin")),
    PARAM(ScriptCategory.OPEN_ROOT, "OPENAPI.PARAM", new MultiLangEnumBridge("请求参数", "ScriptCategoryEnum_1", "bos-open-formplugin")),
    RESOURCE(ScriptCategory.OPEN_ROOT, "OPENAPI.RESOURCE", new MultiLangEnumBridge("引用API", "ScriptCategoryEnum_2", "bos-open-formplugin")),
    RESULT(ScriptCategory.OPEN_ROOT, "OPENAPI.RESULT", new MultiLangEnumBridge("返回结果", "ScriptCategoryEnum_3", "bos-open-formplugin"));

    private final String parentId;
    private final String id;
    private final MultiLangEnumBridge name;

    ScriptCategoryEnum(String parentId, String id, MultiLangEnumBridge name) {
        this.parentId = parentId;
        this.id = id;
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name.loadKDString();
    }
}
