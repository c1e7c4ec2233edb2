/*
 * Each constant pairs the stored code with a multi-language label. getName loads the label for the
 * current language on every call rather than caching it.
 */
package kd.bos.openapi.common.constant;

/**
 * 自定义服务的定义方式（apideftype 字段）：扫描插件类的方法得到，或手工维护
 */
public enum ApiDefType {
    AUTOSCAN("autoscan", new MultiLangEnumBridge("自动扫描", "ApiDefType_0", "bos-open-formplugin")),
    MANUAL("manual", new MultiLangEnumBridge("手工定义", "ApiDefType_1", "bos-open-formplugin"));

    private final String code;
    private final MultiLangEnumBridge name;

    ApiDefType(String code, MultiLangEnumBridge name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name.loadKDString();
    }
}
