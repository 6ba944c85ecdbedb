// Part of the runner that plays the host platform: what a user would see, printed as plain text.
package kd.bos.runner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public final class Screen {
    private static final StringBuilder OUT = new StringBuilder();
    private static boolean echo;

    private Screen() {
    }

    /** Starts a new capture; echo also prints each line to the console as it comes. */
    static void reset(boolean echoToConsole) {
        OUT.setLength(0);
        echo = echoToConsole;
    }

    static String captured() {
        return OUT.toString();
    }

    public static void println(String line) {
        OUT.append(line).append('\n');
        if (echo) {
            System.out.println(line);
        }
    }

    /** A value as a user reads it: base data by name or number, dates as yyyy-MM-dd, rows as fields. */
    public static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                j.add(record(row));
            }
            return j.toString();
        }
        if (v instanceof DynamicObject) {
            return record((DynamicObject) v);
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) v).forEach((k, x) -> j.add(k + "=" + text(x)));
            return j.toString();
        }
        if (v instanceof Collection) {
            StringJoiner j = new StringJoiner(", ", "[", "]");
            ((Collection<?>) v).forEach(x -> j.add(text(x)));
            return j.toString();
        }
        if (v instanceof Object[]) {
            return text(java.util.Arrays.asList((Object[]) v));
        }
        return String.valueOf(v);
    }

    /** A base-data value in a cell: its name or number, else its id. */
    public static String cell(Object v) {
        if (v instanceof DynamicObject && !(v instanceof DynamicObjectCollection)) {
            DynamicObject o = (DynamicObject) v;
            for (String f : new String[] {"name", "number"}) {
                if (o.containsProperty(f) && !"".equals(o.getString(f))) {
                    return o.getString(f);
                }
            }
            return String.valueOf(o.getPkValue());
        }
        return text(v);
    }

    /** All fields of a record: base data shown by cell text, entries in full. */
    public static String record(DynamicObject o) {
        StringJoiner j = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            j.add(p.getName() + "=" + (p instanceof EntryProp ? text(v) : cell(v)));
        }
        return j.toString();
    }
}
