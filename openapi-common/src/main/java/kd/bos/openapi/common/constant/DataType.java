/*
 * Maps each parameter type name to a sample value and a conversion rule. getByType resolves a
 * stored name ignoring case, defaultValue builds the sample for a type, and validator converts an
 * incoming value with fastjson's TypeUtils. The static set methods choose which types each kind of
 * interface may use.
 */
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;

import com.alibaba.fastjson.util.TypeUtils;

/**
 * 接口参数的数据类型；type 为界面与分录中保存的类型名
 */
public enum DataType {
    STRING("String", ""),
    INTEGER("Integer", 0),
    LONG("Long", 0L),
    BOOLEAN("Boolean", false),
    DECIMAL("BigDecimal", BigDecimal.ZERO),
    DATE("Date", null),
    DATE_TIME("DateTime", null),
    STRUCT("Struct", null),
    ENTRIES("Entries", null),
    FLEX("Flex", null),
    ANY("Any", null);

    private final String type;
    private final Object defaultValue;

    DataType(String type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String type() {
        return type;
    }

    /**
     * 类型名忽略大小写；未知类型为 null
     */
    public static DataType getByType(String type) {
        for (DataType dataType : values()) {
            if (dataType.type.equalsIgnoreCase(type)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * 自定义API（含自定义Servlet）参数可用的类型
     */
    public static EnumSet<DataType> getCustomDataType() {
        return EnumSet.of(STRING, INTEGER, LONG, BOOLEAN, DECIMAL, DATE, DATE_TIME, STRUCT, ANY);
    }

    /**
     * 示例值或默认值：日期为当前时间，结构为空对象
     */
    public Object defaultValue() {
        if (this == DATE || this == DATE_TIME) {
            // A new SimpleDateFormat is made on each call, so no formatter is shared between
            // threads. The result is a formatted String, not a Date.
            return new SimpleDateFormat(this == DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(new Date());
        }
        // STRUCT is special-cased because its stored default is null. The other types return their
        // stored default: DECIMAL gives BigDecimal.ZERO, and FLEX gives null.
        return this == STRUCT ? Collections.emptyMap() : defaultValue;
    }

    /**
     * 校验并转换为该类型的值；null 原样返回，不能转换时抛出异常
     */
    public Object validator(Object value) {
        // Null and the four structured or unrestricted types pass through without any check.
        if (value == null || this == ANY || this == STRUCT || this == ENTRIES || this == FLEX) {
            return value;
        }
        switch (this) {
            case STRING:
                return value.toString();
            case INTEGER:
                // For example, "12" becomes the Integer 12, and a value that cannot be cast makes
                // TypeUtils throw.
                return TypeUtils.castToInt(value);
            case LONG:
                return TypeUtils.castToLong(value);
            case BOOLEAN:
                return TypeUtils.castToBoolean(value);
            case DECIMAL:
                return TypeUtils.castToBigDecimal(value);
            default:
                // Date types are only checked: castToDate throws if the value cannot be read as a
                // date, but the original value is returned, not the parsed Date.
                TypeUtils.castToDate(value);
                return value;
        }
    }

    /**
     * 接口参数可选的类型（不含 Any）
     */
    public static EnumSet<DataType> getServiceDataType() {
        // The range follows declaration order, giving STRING through FLEX, which is every constant
        // except ANY. A constant declared after FLEX stays out of the set, and one declared before
        // it gets in.
        return EnumSet.range(STRING, FLEX);
    }

    /**
     * 脚本API参数可用的类型，与自定义API相同
     */
    public static EnumSet<DataType> getScriptDataType() {
        return getCustomDataType();
    }

    /**
     * 类型名对应的默认值；未知类型为 null
     */
    public static Object getDefaultValue(String type) {
        DataType dataType = getByType(type);
        // The lookup ignores case, so "integer" gives 0, while null or an unknown name gives null.
        return dataType == null ? null : dataType.defaultValue();
    }
}
