// Stand-in for the host platform's typed property of a dynamic object type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field: type is text, decimal, integer, long, date, boolean, "any" (query rows), or the id of
 * the entity that a base-data field refers to.
 */
public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private static final List<String> SIMPLE = Arrays.asList("text", "decimal", "integer", "long", "date", "boolean", "any");

    private final String name;
    private final String type;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity id a base-data field refers to, else null. */
    public String getBasedataEntity() {
        return SIMPLE.contains(type) ? null : type;
    }

    public Object getDefaultValue() {
        switch (type) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** The value converted to this property's type (base-data values are handled by the object). */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "text": return v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) v) : toText(v);
            case "decimal": return toDecimal(v);
            case "integer": return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : toDecimalOrZero(v).intValue();
            case "long": return toDecimalOrZero(v).longValue();
            case "date": return toDate(v);
            case "boolean": return toBoolean(v);
            default: return v;
        }
    }

    public static String toText(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static BigDecimal toDecimalOrZero(Object v) {
        BigDecimal d = toDecimal(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name + ":" + type;
    }
}
