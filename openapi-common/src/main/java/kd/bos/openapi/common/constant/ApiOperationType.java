/*
 * Lists the built-in operations. Each has its lower-case op code, a multi-language label and the
 * plugin interface that an extension for it must implement. Most operations use the generic
 * ApiPlugin, while SAVE, APPENDENTRYROWS and DELETEENTRYROWS name their own plugin interfaces. The
 * constructor's parameter type requires every one of these to extend ApiPlugin. $_COMMON_OP is
 * matched by getTypeByOp like any other constant.
 */
package kd.bos.openapi.common.constant;

import kd.bos.openapi.api.plugin.ApiAppendEntryRowsPlugin;
import kd.bos.openapi.api.plugin.ApiDeleteEntryRowsPlugin;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 标准操作接口的操作类型，op为操作编码
 */
public enum ApiOperationType {
    QUERY("query", new MultiLangEnumBridge("查询", "ApiOperationType_0", "bos-open-base"), ApiPlugin.class),
    SAVE("save", new MultiLangEnumBridge("保存", "ApiOperationType_1", "bos-open-base"), ApiSavePlugin.class),
    DELETE("delete", new MultiLangEnumBridge("删除", "ApiOperationType_2", "bos-open-base"), ApiPlugin.class),
    SUBMIT("submit", new MultiLangEnumBridge("提交", "ApiOperationType_3", "bos-open-base"), ApiPlugin.class),
    UNSUBMIT("unsubmit", new MultiLangEnumBridge("撤销", "ApiOperationType_4", "bos-open-base"), ApiPlugin.class),
    AUDIT("audit", new MultiLangEnumBridge("审核", "ApiOperationType_5", "bos-open-base"), ApiPlugin.class),
    UNAUDIT("unaudit", new MultiLangEnumBridge("反审核", "ApiOperationType_6", "bos-open-base"), ApiPlugin.class),
    ENABLE("enable", new MultiLangEnumBridge("启用", "ApiOperationType_7", "bos-open-base"), ApiPlugin.class),
    DISABLE("disable", new MultiLangEnumBridge("禁用", "ApiOperationType_8", "bos-open-base"), ApiPlugin.class),
    APPENDENTRYROWS("appendentryrows", new MultiLangEnumBridge("追加分录行", "ApiOperationType_9", "bos-open-base"), ApiAppendEntryRowsPlugin.class),
    DELETEENTRYROWS("deleteentryrows", new MultiLangEnumBridge("删除分录行", "ApiOperationType_10", "bos-open-base"), ApiDeleteEntryRowsPlugin.class),
    $_COMMON_OP("$_common_op", new MultiLangEnumBridge("通用操作", "ApiOperationType_11", "bos-open-base"), ApiPlugin.class);

    private final String op;
    private final MultiLangEnumBridge name;
    /**
     * The bound to ApiPlugin subtypes holds for every constant, so a value from getPluginClass can
     * always be treated as an ApiPlugin class.
     */
    private final Class<? extends ApiPlugin> pluginClass;

    ApiOperationType(String op, MultiLangEnumBridge name, Class<? extends ApiPlugin> pluginClass) {
        this.op = op;
        this.name = name;
        this.pluginClass = pluginClass;
    }

    public String getOp() {
        return op;
    }

    /** 操作名称（界面下拉项的标题） */
    public String getName() {
        return name.loadKDString();
    }

    /** 该操作的扩展插件须实现的接口 */
    public Class<? extends ApiPlugin> getPluginClass() {
        return pluginClass;
    }

    /**
     * 按操作编码取类型，忽略大小写；不是内置操作时为 null
     */
    public static ApiOperationType getTypeByOp(String op) {
        // A linear scan over all constants: "AUDIT" and "audit" both give AUDIT. Null, or an
        // unknown code such as "custom", gives null because equalsIgnoreCase never matches it.
        // Unlike ApiService.getTypeByOp, there is no fallback constant.
        for (ApiOperationType type : values()) {
            if (type.op.equalsIgnoreCase(op)) {
                return type;
            }
        }
        return null;
    }
}
