// Stand-in for the host platform's query filter: property, operator, value, with nested and/or.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** and/or add to this filter and return it; the chain is read left to right. */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    List<Object[]> nested() {
        return nests;
    }

    @Override
    public String toString() {
        Object v = value instanceof String ? "'" + value + "'" : value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder sb = new StringBuilder(property + " " + cp + (v == null && cp.contains("null") ? "" : " " + v));
        for (Object[] n : nests) {
            sb.append(" ").append(n[0]).append(" ");
            sb.append(n[1]);
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }
}
