/*
 * Keeps the default text, resource key and project fixed, and asks ResManager for the text on
 * every loadKDString call instead of storing a loaded string.
 */
package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举中的多语言文本，取值时按当前语言加载
 */
public class MultiLangEnumBridge {

    private final String text;
    private final String resKey;
    private final String project;

    public MultiLangEnumBridge(String text, String resKey, String project) {
        this.text = text;
        this.resKey = resKey;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resKey, project);
    }
}
