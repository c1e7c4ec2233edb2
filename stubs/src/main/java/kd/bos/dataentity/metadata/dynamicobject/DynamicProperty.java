// Stand-in for the host platform: a property of a dynamic entity type. It keeps its column (alias)
// and turns what is set into its value type: "1"/"true" into true, numeric text into numbers, a
// millisecond count or date text into a Date, text into a multi-language value.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDException;

public class DynamicProperty implements IDataEntityProperty {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType;
    private IDataEntityType parent;
    private boolean mustInput;
    protected Object defValue;

    protected DynamicProperty(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this(propertyType);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** The value a new data entity starts with. */
    public Object getDefaultValue(DynamicObject owner) {
        if (defValue != null) {
            return convert(defValue);
        }
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        } else if (propertyType == ILocaleString.class) {
            return new OrmLocaleValue();
        }
        return null;
    }

    /** What is stored when v is set. */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        Class<?> t = propertyType;
        if (t == String.class) {
            return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                    : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        } else if (t == Boolean.class) {
            return toBoolean(v);
        } else if (t == Integer.class) {
            return toInt(v);
        } else if (t == Long.class) {
            return toLong(v);
        } else if (t == BigDecimal.class) {
            return toDecimal(v);
        } else if (t == Date.class) {
            return toDate(v);
        } else if (t == ILocaleString.class && !(v instanceof OrmLocaleValue)) {
            OrmLocaleValue value = new OrmLocaleValue();
            if (v instanceof Map) {
                ((Map<?, ?>) v).forEach((k, s) -> value.put(String.valueOf(k), s == null ? null : String.valueOf(s)));
            } else {
                value.setLocaleValue(String.valueOf(v));
            }
            return value;
        }
        return v;
    }

    /** The value a get returns for what is stored; complex properties load what they refer to. */
    public Object resolve(Object stored) {
        return stored;
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        BigDecimal d = toDecimal(v);
        return d == null ? 0L : d.longValue();
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString().trim();
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new KDException(String.format("Value %s is not a number.", s), e);
        }
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        } else if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        } else if (v instanceof LocalDateTime) {
            return java.sql.Timestamp.valueOf((LocalDateTime) v);
        } else if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new KDException(String.format("Value %s is not a date.", s));
    }
}
