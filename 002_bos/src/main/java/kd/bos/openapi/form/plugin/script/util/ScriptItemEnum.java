package kd.bos.openapi.form.plugin.script.util;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 脚本帮助中的OpenAPI脚本条目，id 为“分类id-后缀”
 */
public enum ScriptItemEnum {
    PARAM_VAR(ScriptCategoryEnum.PARAM, "var", "param",
            new MultiLangEnumBridge("请求参数变量", "ScriptItemEnum_0", "bos-open-formplugin"),
            "// 请求参数按名称即为变量\nvar total = a + b;"),
    PARAM_OPTIONAL(ScriptCategoryEnum.PARAM, "optional", "optional_param",
            new MultiLangEnumBridge("可选参数", "ScriptItemEnum_1", "bos-open-formplugin"),
            "// 未传的参数为 undefined\nvar size = typeof pageSize === 'undefined' ? 10 : pageSize;"),
    RESOURCE_CALL(ScriptCategoryEnum.RESOURCE, "call", "call_resource",
            new MultiLangEnumBridge("调用引用的API", "ScriptItemEnum_2", "bos-open-formplugin"),
            "// 引用的API按别名作为函数调用，参数为其请求体，返回其结果\nvar res = api_alias({id: 1});"),
    RESULT_RETURN(ScriptCategoryEnum.RESULT, "return", "return_result",
            new MultiLangEnumBridge("返回结果", "ScriptItemEnum_3", "bos-open-formplugin"),
            "return {success: true, data: res};"),
    RESULT_EXPR(ScriptCategoryEnum.RESULT, "expr", "expression",
            new MultiLangEnumBridge("表达式", "ScriptItemEnum_4", "bos-open-formplugin"),
            "a + b");

    private final ScriptCategoryEnum category;
    private final String suffix;
    private final String number;
    private final MultiLangEnumBridge name;
    private final String content;

    ScriptItemEnum(ScriptCategoryEnum category, String suffix, String number, MultiLangEnumBridge name, String content) {
        this.category = category;
        this.suffix = suffix;
        this.number = number;
        this.name = name;
        this.content = content;
    }

    public String getId() {
        return category.getId() + "-" + suffix;
    }

    public ScriptItem getScriptItem() {
        return new ScriptItem(getId(), number, name.loadKDString(), category, content);
    }
}
