/*
 * Keeps an ordered map from the twelve supported CompareTypeEnum values to their names in the
 * current language, and answers questions about compare names stored as enum names. The map is
 * filled lazily the first time a name is resolved, and getDesc refills it on every call so the
 * names follow the current language. checkCompare and isMustInput work on plain strings, so an
 * unknown name counts as unsupported in checkCompare and as needing input in isMustInput. The
 * methods that touch the map synchronize on the class.
 */
package kd.bos.openapi.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.ResSystemType;

/**
 * 接口查询条件可用的比较方式（filter_compare 中保存其名称，如 EQUAL）与名称
 */
public class CompareTypeUtil {

    /**
     * 比较方式与当前语言的名称，顺序即下拉列表的顺序；由 initCompareTypeMap 填充
     */
    public static final Map<CompareTypeEnum, String> ALL_COMPARE_TYPE = new LinkedHashMap<>();

    /**
     * Putting a key that already exists keeps its position in the LinkedHashMap, so repeated calls
     * only refresh the names and never reorder the drop-down.
     */
    public static synchronized void initCompareTypeMap() {
        String project = ResSystemType.BASE.getType();
        ALL_COMPARE_TYPE.put(CompareTypeEnum.EQUAL, ResManager.loadKDString("等于", "CompareTypeUtil_0", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTEQUAL, ResManager.loadKDString("不等于", "CompareTypeUtil_1", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.GREATER, ResManager.loadKDString("大于", "CompareTypeUtil_2", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.GREATEROREQUAL, ResManager.loadKDString("大于或等于", "CompareTypeUtil_3", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LESS, ResManager.loadKDString("小于", "CompareTypeUtil_4", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LESSOREQUAL, ResManager.loadKDString("小于或等于", "CompareTypeUtil_5", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.LIKE, ResManager.loadKDString("包含", "CompareTypeUtil_6", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTLIKE, ResManager.loadKDString("不包含", "CompareTypeUtil_7", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.IN, ResManager.loadKDString("在列表中", "CompareTypeUtil_8", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.NOTIN, ResManager.loadKDString("不在列表中", "CompareTypeUtil_9", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.ISNULL, ResManager.loadKDString("为空", "CompareTypeUtil_10", project));
        ALL_COMPARE_TYPE.put(CompareTypeEnum.ISNOTNULL, ResManager.loadKDString("不为空", "CompareTypeUtil_11", project));
    }

    /**
     * 为空、不为空之外的比较方式需要比较变量或比较常量
     */
    public static boolean isMustInput(String compareName) {
        // A null or unknown name returns true.
        return !CompareTypeEnum.ISNULL.name().equals(compareName) && !CompareTypeEnum.ISNOTNULL.name().equals(compareName);
    }

    /**
     * 条件字段的类型（filter_type，如 String、Long、Boolean）能否用该比较方式：
     * 包含、不包含只用于文本（类型未知时也可），大于、小于等不用于布尔；不在列表中的比较方式不可用。只看类型，不查字段与业务对象
     */
    public static boolean checkCompare(String filterType, String compareName, String filterColumn, String entityNumber) {
        CompareTypeEnum compare = getCompareType(compareName);
        if (compare == null) {
            return false;
        }
        DataType type = DataType.getByType(filterType);
        switch (compare) {
            case LIKE:
            case NOTLIKE:
                // Example: "LIKE" on a "Long" field is rejected, while on a "String" field or an
                // unrecognised type it is accepted.
                return type == null || type == DataType.STRING;
            case GREATER:
            case GREATEROREQUAL:
            case LESS:
            case LESSOREQUAL:
                // Example: "GREATER" on "Boolean" is rejected. IN, EQUAL and the null checks reach
                // the default branch and fit every type.
                return type != DataType.BOOLEAN;
            default:
                return true;
        }
    }

    /**
     * 比较方式的名称；未知时为传入的值
     */
    public static synchronized String getDesc(String compareName) {
        initCompareTypeMap();
        CompareTypeEnum compare = getCompareType(compareName);
        return compare == null ? compareName : ALL_COMPARE_TYPE.get(compare);
    }

    private static synchronized CompareTypeEnum getCompareType(String compareName) {
        if (ALL_COMPARE_TYPE.isEmpty()) {
            initCompareTypeMap();
        }
        // This is a linear search by enum name over the keys. The match is exact and
        // case-sensitive, so "equal" counts as unknown.
        return ALL_COMPARE_TYPE.keySet().stream().filter(it -> it.name().equals(compareName)).findFirst().orElse(null);
    }
}
