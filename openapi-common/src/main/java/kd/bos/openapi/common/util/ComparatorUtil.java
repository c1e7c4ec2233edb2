/*
 * Supplies a reusable ordering for strings.
 */
package kd.bos.openapi.common.util;

import java.util.Comparator;

/**
 * 比较器工具类
 */
public class ComparatorUtil {

    /**
     * 字符串自然顺序，null 在前；前缀排在以它开头的串之前，如 "entry" < "entry.qty"
     */
    public static Comparator<String> getStringComparator() {
        // Natural order is String.compareTo, which compares UTF-16 code units, so uppercase sorts
        // before lowercase: Entry < entry.
        return Comparator.nullsFirst(Comparator.naturalOrder());
    }
}
