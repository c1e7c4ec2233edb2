/*
 * Classifies entity properties by the simple class name of their property type, as stored in the
 * data model of parameter entries, and delegates the listing filter to
 * BaseOpenDynamicObjectHandler.
 */
package kd.bos.openapi.base.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.openapi.base.dts.handler.BaseOpenDynamicObjectHandler;

/**
 * 按属性类型名（参数分录的数据模型，即属性类的简单类名）判断属性种类
 */
public class DynamicPropertyUtil {

    /**
     * 分录（含子分录、关联分录）
     */
    public static boolean isEntry(String dataModel) {
        // Matching is exact and case-sensitive; null or any other name returns false.
        return "EntryProp".equals(dataModel) || "SubEntryProp".equals(dataModel) || "LinkEntryProp".equals(dataModel);
    }

    /**
     * 多选基础资料
     */
    public static boolean isMb(String dataModel) {
        return "MulBasedataProp".equals(dataModel);
    }

    /**
     * 弹性域
     */
    public static boolean isFlex(String dataModel) {
        return "FlexProp".equals(dataModel);
    }

    /**
     * 不列出的属性，同 BaseOpenDynamicObjectHandler.notIncludeProperty
     */
    public static boolean notIncludeProperty(IDataEntityProperty property) {
        return BaseOpenDynamicObjectHandler.notIncludeProperty(property);
    }
}
