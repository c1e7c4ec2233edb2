/*
 * Two built-in help entries, each wrapping one ScriptItem made once in the enum constructor. getId
 * unwraps the item's id Field, giving for example OPENAPI.RESOURCE-call_resource. The content
 * strings are sample scripts shown as help text.
 */
package kd.bos.openapi.form.plugin.script.util;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * 脚本帮助中开放平台的条目，id 为"分类id-编码"
 */
public enum ScriptItemEnum {
    REQUEST_PARAM(ScriptCategoryEnum.REQUEST, "request_param",
            new MultiLangEnumBridge("读取请求参数", "ScriptItemEnum_0", "bos-open-formplugin"),
            "// 请求参数以参数名为变量名直接使用\nvar no = billno;\nreturn {\"billno\": no};"),
    CALL_RESOURCE(ScriptCategoryEnum.RESOURCE, "call_resource",
            new MultiLangEnumBridge("调用引用的API", "ScriptItemEnum_1", "bos-open-formplugin"),
            "// 引用的API以其别名为函数，参数为请求数据，返回其结果数据\nvar result = alias({\"billno\": \"001\"});\nreturn result;");

    private final ScriptItem scriptItem;

    ScriptItemEnum(ScriptCategoryEnum category, String number, MultiLangEnumBridge name, String content) {
        this.scriptItem = new ScriptItem(category, number, name, content);
    }

    public String getId() {
        return scriptItem.getId().getValue();
    }

    public ScriptItem getScriptItem() {
        return scriptItem;
    }
}
