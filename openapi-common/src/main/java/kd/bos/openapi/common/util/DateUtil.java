/*
 * Null-tolerant date helpers built on Calendar and SimpleDateFormat, using the JVM default time
 * zone and locale; a null date gives null.
 */
package kd.bos.openapi.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    public static String convertToStr(String pattern, Date date) {
        // A new SimpleDateFormat is made per call, so no formatter state is shared between
        // threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 当天零点
     */
    public static Date getDateWithoutHour(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Midnight is computed in the default time zone, so the same instant can fall on different
        // days on servers in different zones.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 按 Calendar 字段（如 Calendar.DAY_OF_YEAR）加减；date 为 null 时为 null
     */
    public static Date getDateAdd(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields, so adding one DAY_OF_YEAR on the last day of a
        // year moves into the next year.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 较早的日期；一个为 null 时取另一个
     */
    public static Date getMinDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return date1 == null ? date2 : date1;
        }
        return date1.before(date2) ? date1 : date2;
    }
}
