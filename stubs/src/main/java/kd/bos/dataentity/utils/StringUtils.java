// Stand-in for the host platform: string helpers; the blank checks take any object by its text.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || org.apache.commons.lang3.StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String substringBefore(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(text, separator);
    }

    public static String substringAfter(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(text, separator);
    }

    public static String substringBetween(String text, String open, String close) {
        return org.apache.commons.lang3.StringUtils.substringBetween(text, open, close);
    }
}
