// Stand-in for the host platform (integration module): lenient conversions of any value.
package kd.bos.isc.util.dt;

public class D {

    /** The text of a value, null for null. */
    public static String s(Object value) {
        return value == null ? null : value.toString();
    }

    /** A whole number, null for null or blank text. */
    public static Long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = s(value);
        return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
    }

    /** True for true, "true", "1" or a non-zero number. */
    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        String text = s(value);
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }
}
