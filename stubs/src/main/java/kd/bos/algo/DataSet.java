// Stand-in for the host platform's data set: rows read once, union, orderBy, executeSql
// (select list, sum(expr) as x, group by) and close.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.DataStore;

/**
 * Unlike the platform, where DataSet is an interface you get from queries, here it is a concrete
 * class built directly from column names and a list of row arrays. The list is kept as passed in,
 * not copied.
 */
public class DataSet {
    private static final Pattern SELECT = Pattern.compile("(?is)^\\s*select\\s+(.*?)(?:\\s+group\\s+by\\s+(.*?))?\\s*$");
    private static final Pattern SUM = Pattern.compile("(?is)^sum\\s*\\((.*)\\)$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int next;

    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this.meta = new RowMeta(fieldNames);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(meta, rows.get(next++));
    }

    /** Lets go of the rows left: a closed set has no more rows. */
    public void close() {
        // Closing here only moves the cursor past the last row, so there is nothing to release.
        // Afterwards hasNext is false, and union, orderBy and executeSql find no rows.
        next = rows.size();
    }

    private List<Object[]> rest() {
        List<Object[]> rest = new ArrayList<>(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    /** The rows left in this set and then in the others, under this set's column names. */
    public DataSet union(DataSet... others) {
        List<Object[]> all = rest();
        for (DataSet other : others) {
            all.addAll(other.rest());
        }
        return new DataSet(meta.getFieldNames(), all);
    }

    /** Sorted by "field [asc|desc]" items, the first item first. */
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = rest();
        DataStore.sort(sorted, Arrays.asList(fields), name -> {
            int index = meta.getFieldIndex(name);
            return r -> r[index];
        });
        return new DataSet(meta.getFieldNames(), sorted);
    }

    /** Runs "select items [group by columns]" over the rows left; items are columns, expressions, or sum(expr) as x. */
    public DataSet executeSql(String sql) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported sql: " + sql);
        }
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<Boolean> sums = new ArrayList<>();
        for (String[] item : DataStore.selectItems(m.group(1))) {
            Matcher sum = SUM.matcher(item[0]);
            sums.add(sum.matches());
            exprs.add(sum.matches() ? sum.group(1).trim() : item[0]);
            names.add(item[1]);
        }
        List<String> groupBy = m.group(2) == null ? null : DataStore.splitTopLevel(m.group(2));
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rest()) {
            List<Object> key = new ArrayList<>();
            if (groupBy == null && !sums.contains(true)) {
                key.add(groups.size());
            }
            for (int i = 0; groupBy != null && i < groupBy.size(); i++) {
                key.add(row[meta.getFieldIndex(groupBy.get(i))]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        // With no rows left there are no groups, so a sum without group by returns no row at all.
        // Standard SQL returns one row for an aggregate without GROUP BY.
        List<Object[]> result = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] out = new Object[names.size()];
            for (int i = 0; i < out.length; i++) {
                if (sums.get(i)) {
                    BigDecimal total = BigDecimal.ZERO;
                    for (Object[] row : group) {
                        Object v = new Expr(exprs.get(i), row).parse();
                        // A null value, or an expression with a null column, is skipped. So a
                        // group whose values are all null sums to 0 here, where standard SQL gives
                        // null.
                        total = v == null ? total : total.add(DynamicProperty.toDecimal(v));
                    }
                    out[i] = total;
                } else {
                    out[i] = new Expr(exprs.get(i), group.get(0)).parse();
                }
            }
            result.add(out);
        }
        return new DataSet(names.toArray(new String[0]), result);
    }

    /** Arithmetic over the row's columns and numbers: + - * / and parentheses. */
    private final class Expr {
        private final String text;
        private final Object[] row;
        private int pos;

        Expr(String text, Object[] row) {
            this.text = text;
            this.row = row;
        }

        Object parse() {
            Object v = sum();
            if (pos < text.length()) {
                throw new IllegalArgumentException("unsupported expression: " + text);
            }
            return v;
        }

        private Object sum() {
            Object v = product();
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                Object w = product();
                v = arithmetic(op, v, w);
            }
            return v;
        }

        private Object product() {
            Object v = operand();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                pos++;
                Object w = operand();
                v = arithmetic(op, v, w);
            }
            return v;
        }

        private Object operand() {
            if (peek() == '(') {
                pos++;
                Object v = sum();
                peek();
                pos++;
                return v;
            }
            int start = pos;
            while (pos < text.length() && "+-*/() ".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String token = text.substring(start, pos);
            if (token.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(token);
            }
            return row[meta.getFieldIndex(token)];
        }

        private char peek() {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
            return pos < text.length() ? text.charAt(pos) : 0;
        }

        private Object arithmetic(char op, Object a, Object b) {
            if (a == null || b == null) {
                return null;
            }
            BigDecimal x = DynamicProperty.toDecimal(a);
            BigDecimal y = DynamicProperty.toDecimal(b);
            switch (op) {
                case '+': return x.add(y);
                case '-': return x.subtract(y);
                case '*': return x.multiply(y);
                default: return x.divide(y, MathContext.DECIMAL64);
            }
        }
    }
}
