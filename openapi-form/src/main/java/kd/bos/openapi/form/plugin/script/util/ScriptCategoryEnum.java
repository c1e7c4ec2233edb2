/*
 * Three-node category tree for script help. OPENAPI sits under root "0", and REQUEST and RESOURCE
 * are its children, whose ids extend OPENAPI with a dotted suffix, so every id passes
 * ScriptCategory's prefix test. Each node stores its parent id.
 */
package kd.bos.openapi.form.plugin.script.util;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 脚本帮助中开放平台的分类树，根的上级为"0"
 */
public enum ScriptCategoryEnum {
    OPENAPI("0", ScriptCategory.OPEN_ROOT, new MultiLangEnumBridge("开放平台", "ScriptCategoryEnum_0", "bos-open-formplugin")),
    REQUEST(ScriptCategory.OPEN_ROOT, ScriptCategory.OPEN_ROOT + ".REQUEST", new MultiLangEnumBridge("请求参数", "ScriptCategoryEnum_1", "bos-open-formplugin")),
    RESOURCE(ScriptCategory.OPEN_ROOT, ScriptCategory.OPEN_ROOT + ".RESOURCE", new MultiLangEnumBridge("引用API", "ScriptCategoryEnum_2", "bos-open-formplugin"));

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

    /**
     * Looks up the display text on each call rather than storing resolved text.
     */
    public String getName() {
        return name.loadKDString();
    }
}
