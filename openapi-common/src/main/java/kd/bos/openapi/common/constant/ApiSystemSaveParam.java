/*
 * Describes the two save options, each with a name, a multi-language description and the same
 * preset values. getByName finds an option by its exact name.
 */
package kd.bos.openapi.common.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 保存接口可选的系统保存参数（操作选项）与其预设值
 */
public enum ApiSystemSaveParam {
    IGNOREWARN("ignorewarn", new MultiLangEnumBridge("是否忽略校验的警告信息，true 为忽略", "ApiSystemSaveParam_0", "bos-open-formplugin")),
    IGNOREINTERACTION("ignoreinteraction", new MultiLangEnumBridge("是否忽略操作中的交互提示，true 为忽略", "ApiSystemSaveParam_1", "bos-open-formplugin"));

    private final String name;
    private final MultiLangEnumBridge desc;

    ApiSystemSaveParam(String name, MultiLangEnumBridge desc) {
        this.name = name;
        this.desc = desc;
    }

    /**
     * 预设值
     */
    public List<String> getValue() {
        // Builds a new fixed-size list on each call, the same for both options; callers cannot add
        // to it or remove from it.
        return Arrays.asList("true", "false");
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    /**
     * 未知参数为 null
     */
    public static ApiSystemSaveParam getByName(String name) {
        // The comparison is case-sensitive, unlike the other lookups here: "IgnoreWarn" gives null
        // and "ignorewarn" gives IGNOREWARN.
        for (ApiSystemSaveParam param : values()) {
            if (param.name.equals(name)) {
                return param;
            }
        }
        return null;
    }
}
