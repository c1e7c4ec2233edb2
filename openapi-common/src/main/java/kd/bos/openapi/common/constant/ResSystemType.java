/*
 * getType gives the project string to pass to ResManager; for example, FORM_PLUGIN gives
 * "bos-open-formplugin", the project that ApiDefType labels use.
 */
package kd.bos.openapi.common.constant;

/**
 * 多语言资源所属工程，作为ResManager.loadKDString的systemType
 */
public enum ResSystemType {
    KCF("bos-open-kcf"),
    BASE("bos-open-base"),
    FORM_PLUGIN("bos-open-formplugin"),
    PUB_FORM_PLUGIN("bos-open-pub-formplugin");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
