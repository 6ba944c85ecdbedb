// Stand-in for the host platform's database: an in-memory store of records by entity, with the
// query evaluation behind the service helpers. DataStore.clear() empties it (for tests).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * Records live in static in-memory maps keyed by the lower-cased entity name, and filters,
 * ordering and selections are evaluated here in Java, where the host platform keeps them in a
 * database. Contents last only as long as the JVM, or until clear() or restore() replaces them.
 */
public final class DataStore {
    private static Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    private static final Set<Long> USED_IDS = new HashSet<>();
    private static long nextId = 100000L;

    private DataStore() {
    }

    /** Empties the store and restarts the ids. */
    public static synchronized void clear() {
        tables = new HashMap<>();
        USED_IDS.clear();
        nextId = 100000L;
    }

    private static LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    public static synchronized long newId() {
        while (USED_IDS.contains(nextId)) {
            nextId++;
        }
        USED_IDS.add(nextId);
        return nextId++;
    }

    /** Gives the object and its entry rows ids where they have none, then stores a copy. */
    public static synchronized void save(DynamicObject o) {
        assignIds(o);
        // A copy is stored, so later changes to the caller's object are not seen until it is saved
        // again. A record saved with an existing id replaces the stored one.
        table(o.getDataEntityType().getName()).put(o.getLong("id"), o.copy());
    }

    private static void assignIds(DynamicObject o) {
        if (o.getLong("id") == 0) {
            o.set("id", newId());
        } else {
            USED_IDS.add(o.getLong("id"));
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject o = table(entity).get(DynamicProperty.toDecimalOrZero(id).longValue());
        return o == null ? null : o.copy();
    }

    /** The record a base-data field refers to; an object holding only the id if it is not stored. */
    public static DynamicObject resolve(String entity, long id) {
        DynamicObject o = load(entity, id);
        if (o == null) {
            o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            o.set("id", id);
        }
        return o;
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(entity).remove(DynamicProperty.toDecimalOrZero(id).longValue()) != null;
    }

    public static synchronized Object snapshot() {
        // Each table map is copied but not its records. save and load work on copies, so records
        // are not changed in place.
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        tables.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>) snapshot;
    }

    /** Copies of the records that pass the filters, in store order or by orderBy. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<Ctx> ctxs = contexts(entity, filters, Collections.emptyList());
        sort(ctxs, orderBy, null);
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx c : ctxs) {
            result.add(c.header);
        }
        return result;
    }

    /**
     * Runs a query: fills names with the selected names or aliases and returns one row of values
     * per record, or per entry row where the selection reaches into an entry.
     */
    public static synchronized List<Object[]> query(String entity, String selectFields, QFilter[] filters, String orderBy, int top, List<String> names) {
        List<String> exprs = new ArrayList<>();
        for (String[] item : selectItems(selectFields)) {
            exprs.add(item[0]);
            names.add(item[1]);
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> entries = new ArrayList<>();
        for (String e : exprs) {
            if (literal(e) == null) {
                boundEntries(type, e, entries);
            }
        }
        List<Ctx> ctxs = contexts(entity, filters, entries);
        List<Object[]> rows = new ArrayList<>();
        for (Ctx c : ctxs) {
            Object[] row = new Object[exprs.size()];
            for (int i = 0; i < row.length; i++) {
                Object[] lit = literal(exprs.get(i));
                row[i] = lit != null ? lit[0] : first(resolve(c, exprs.get(i)));
            }
            c.row = row;
        }
        sort(ctxs, orderBy, names);
        for (Ctx c : ctxs) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            rows.add(c.row);
        }
        return rows;
    }

    /** A one-element array holding the literal's value, or null if the text is not a literal. */
    static Object[] literal(String e) {
        if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            return new Object[]{e.substring(1, e.length() - 1)};
        }
        if (e.matches("-?\\d+")) {
            // Integer literals under ten characters become Integer, longer ones Long: "123" gives
            // 123 as Integer, "1234567890" gives a Long.
            return new Object[]{e.length() < 10 ? (Object) Integer.valueOf(e) : (Object) Long.valueOf(e)};
        }
        if (e.matches("-?\\d*\\.\\d+")) {
            return new Object[]{new BigDecimal(e)};
        }
        return null;
    }

    /** The items of a select list, each as {expression, name}: "x as y" is named y, any other item itself. */
    public static List<String[]> selectItems(String text) {
        List<String[]> items = new ArrayList<>();
        for (String item : splitTopLevel(text)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            items.add(new String[]{parts[0].trim(), (parts.length > 1 ? parts[1] : parts[0]).trim()});
        }
        return items;
    }

    /** The comma-separated items of a list, commas within parentheses or quotes aside. */
    public static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '\'') {
                quoted = !quoted;
            } else if (!quoted && ch == '(') {
                depth++;
            } else if (!quoted && ch == ')') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                items.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        if (cur.toString().trim().length() > 0) {
            items.add(cur.toString());
        }
        return items;
    }

    private static void boundEntries(DynamicObjectType type, String path, List<String> entries) {
        String prefix = "";
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = type.getProperty(seg);
            if (!(p instanceof EntryProp)) {
                return;
            }
            prefix += seg.toLowerCase(Locale.ROOT);
            if (!entries.contains(prefix)) {
                entries.add(prefix);
            }
            prefix += ".";
            type = ((EntryProp) p).getItemType();
        }
    }

    /** One context per record, or per row of the bound entries (an entry without rows gives one). */
    private static List<Ctx> contexts(String entity, QFilter[] filters, List<String> entries) {
        EntityMetadataCache.getDataEntityType(entity);
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            ctxs.add(new Ctx(stored.copy()));
        }
        List<String> sorted = new ArrayList<>(entries);
        // Shorter paths come first, so an outer entry is bound before an entry nested in it ("a"
        // before "a.b").
        sorted.sort(Comparator.comparingInt(String::length));
        for (String path : sorted) {
            List<Ctx> next = new ArrayList<>();
            int dot = path.lastIndexOf('.');
            for (Ctx c : ctxs) {
                DynamicObject parent = dot < 0 ? c.header : c.bound.get(path.substring(0, dot));
                List<DynamicObject> rows = parent == null ? Collections.emptyList()
                        : parent.getDynamicObjectCollection(path.substring(dot + 1));
                if (rows.isEmpty()) {
                    // An entry without rows still keeps its record, bound to null, much as an
                    // outer join would.
                    next.add(c.with(path, null));
                }
                for (DynamicObject row : rows) {
                    next.add(c.with(path, row));
                }
            }
            ctxs = next;
        }
        List<Ctx> passed = new ArrayList<>();
        for (Ctx c : ctxs) {
            if (matches(c, filters)) {
                passed.add(c);
            }
        }
        return passed;
    }

    private static boolean matches(Ctx c, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !test(c, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean test(Ctx c, QFilter f) {
        boolean result = testOne(c, f);
        for (Object[] nest : f.nested()) {
            boolean other = test(c, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean testOne(Ctx c, QFilter f) {
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        Resolved r = resolve(c, f.getProperty());
        Object value = f.getValue();
        switch (cp) {
            case "is null":
                // This is true when the path reaches no value (an unbound entry without rows), or
                // a value that is null, an empty string or, for base data, id 0.
                return r.values.isEmpty() || r.values.stream().anyMatch(v -> isNull(v, r.ref));
            case "is not null":
                return r.values.stream().anyMatch(v -> !isNull(v, r.ref));
            case "in":
                return r.values.stream().anyMatch(v -> in(v, value));
            case "not in":
                return r.values.stream().anyMatch(v -> !in(v, value));
            case "like":
                return r.values.stream().anyMatch(v -> like(v, value));
            case "not like":
                return r.values.stream().anyMatch(v -> !like(v, value));
            default:
                // Any single value may pass. Through an unbound entry a record passes if one row
                // does, so "not in" passes when any row lies outside the set.
                return r.values.stream().anyMatch(v -> compare(cp, v, value));
        }
    }

    private static boolean isNull(Object v, boolean ref) {
        return v == null || "".equals(v) || (ref && Long.valueOf(0L).equals(v));
    }

    private static boolean in(Object v, Object set) {
        for (Object item : items(set)) {
            if (compare("=", v, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object set) {
        List<Object> items = new ArrayList<>();
        if (set instanceof Collection) {
            items.addAll((Collection<?>) set);
        } else if (set != null && set.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(set); i++) {
                items.add(Array.get(set, i));
            }
        } else {
            items.add(set);
        }
        return items;
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(DynamicProperty.toText(v)).matches();
    }

    private static boolean compare(String cp, Object a, Object b) {
        if (a == null || b == null) {
            // With a null on either side, "=" holds for null against null or an empty string.
            // Every other operator except "!=" or "<>" gives false.
            boolean same = a == b || "".equals(a) || "".equals(b);
            return ("=".equals(cp) && same) || (("!=".equals(cp) || "<>".equals(cp)) && !same);
        }
        int c = compareValues(a, b);
        switch (cp) {
            case "=": return c == 0;
            case "!=":
            case "<>": return c != 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /** Compares loosely typed values: dates, numbers, booleans, else text. Nulls sort first. */
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getLong("id");
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getLong("id");
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicProperty.toDate(a).compareTo(DynamicProperty.toDate(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(DynamicProperty.toBoolean(a), DynamicProperty.toBoolean(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return DynamicProperty.toText(a).compareTo(DynamicProperty.toText(b));
    }

    private static BigDecimal number(Object v) {
        try {
            return DynamicProperty.toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void sort(List<Ctx> ctxs, String orderBy, List<String> names) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        sort(ctxs, splitTopLevel(orderBy), name -> {
            int col = -1;
            for (int i = 0; names != null && i < names.size(); i++) {
                if (names.get(i).equalsIgnoreCase(name)) {
                    col = i;
                }
            }
            final int index = col;
            return c -> index >= 0 ? c.row[index] : first(resolve(c, name));
        });
    }

    /** Sorts rows by "name [asc|desc]" items, the first item first; column maps a name to what reads its value from a row. */
    public static <T> void sort(List<T> rows, List<String> items, Function<String, Function<T, Object>> column) {
        List<String> reversed = new ArrayList<>(items);
        Collections.reverse(reversed);
        for (String item : reversed) {
            String[] parts = item.trim().split("\\s+");
            Comparator<T> cmp = Comparator.comparing(column.apply(parts[0]), DataStore::compareValues);
            // The least significant item is sorted first. Because List.sort is stable, later
            // passes keep the earlier order among equal keys.
            rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? cmp.reversed() : cmp);
        }
    }

    private static Object first(Resolved r) {
        return r.values.isEmpty() ? null : r.values.get(0);
    }

    /** The values a path reaches: one through bound entries and base data, several through unbound entries. */
    private static Resolved resolve(Ctx c, String path) {
        Resolved r = new Resolved();
        List<Object> current = new ArrayList<>(Collections.singletonList(c.header));
        String[] segs = path.trim().split("\\.");
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (o == null) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                IDataEntityProperty p = d.getDynamicObjectType().getProperty(segs[i]);
                if (p == null) {
                    throw new IllegalArgumentException("entity " + d.getDynamicObjectType().getName() + " has no property " + segs[i] + " (" + path + ")");
                }
                String key = (prefix + segs[i]).toLowerCase(Locale.ROOT);
                if (p instanceof EntryProp) {
                    if (c.bound.containsKey(key)) {
                        next.add(c.bound.get(key));
                    } else {
                        next.addAll(d.getDynamicObjectCollection(segs[i]));
                    }
                } else if (((DynamicProperty) p).getBasedataEntity() != null) {
                    DynamicObject ref = d.getDynamicObject(segs[i]);
                    // At the end of a path a base-data field gives its id, 0 when empty, so
                    // filters compare ids. Midway it gives the referenced record so the path can
                    // go on.
                    next.add(last ? (Object) (ref == null ? 0L : ref.getLong("id")) : ref);
                    r.ref = last;
                } else if (!last) {
                    throw new IllegalArgumentException(segs[i] + " is not base data or an entry (" + path + ")");
                } else {
                    next.add(d.get(segs[i]));
                }
            }
            prefix += segs[i] + ".";
            current = next;
        }
        r.values = current;
        return r;
    }

    private static final class Resolved {
        List<Object> values;
        boolean ref;
    }

    private static final class Ctx {
        final DynamicObject header;
        final Map<String, DynamicObject> bound = new HashMap<>();
        Object[] row;

        Ctx(DynamicObject header) {
            this.header = header;
        }

        Ctx with(String path, DynamicObject entryRow) {
            Ctx c = new Ctx(header);
            c.bound.putAll(bound);
            c.bound.put(path, entryRow);
            return c;
        }
    }
}
