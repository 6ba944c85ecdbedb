// Stand-in for the host platform's dynamic object: a record typed by its entity metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.DataStore;

/**
 * Names are matched ignoring case; a name the type does not hold is an error. "a.b" reads through
 * base data, "a_id" gives the id of base-data field a (0 if empty); setting "e.b" sets b on every row
 * of entry e (a list row holds its entry). A base-data field holds the referenced record; set with an
 * id it holds that id until first read, then the record loaded from the store.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    DynamicObjectCollection owner;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        if (p == null) {
            if (name != null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
                DynamicProperty ref = (DynamicProperty) type.getProperty(name.substring(0, name.length() - 3));
                if (ref != null && ref.getBasedataEntity() != null) {
                    DynamicObject o = getDynamicObject(ref.getName());
                    return o == null ? 0L : o.getPkValue();
                }
            }
            int dot = name == null ? -1 : name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                if (head == null) {
                    return null;
                }
                if (!(head instanceof DynamicObject)) {
                    throw new IllegalArgumentException(type.getName() + "." + name.substring(0, dot) + " is not base data");
                }
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        String key = p.getName().toLowerCase(Locale.ROOT);
        if ("seq".equals(key) && owner != null && owner.contains(this)) {
            return owner.indexOf(this) + 1;
        }
        Object v = values.get(key);
        if (v instanceof Ref) {
            v = DataStore.resolve(p.getBasedataEntity(), ((Ref) v).id);
            values.put(key, v);
        } else if (v == null && !values.containsKey(key)) {
            if (p instanceof EntryProp) {
                v = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
                values.put(key, v);
            } else {
                v = p.getDefaultValue();
            }
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = (DynamicProperty) type.getProperty(name);
        int dot = name == null ? -1 : name.indexOf('.');
        if (p == null && dot > 0 && type.getProperty(name.substring(0, dot)) instanceof EntryProp) {
            for (DynamicObject row : getDynamicObjectCollection(name.substring(0, dot))) {
                row.set(name.substring(dot + 1), value);
            }
            return;
        }
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        String key = p.getName().toLowerCase(Locale.ROOT);
        String ref = p.getBasedataEntity();
        if (p instanceof EntryProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType(), this);
            if (value instanceof Object[]) {
                // A multi-select base-data field set with ids: one row per id.
                for (Object id : (Object[]) value) {
                    rows.addNew().set("fbasedataId", id);
                }
            } else if (value != null) {
                rows.addAll((java.util.Collection<DynamicObject>) value);
            }
            value = rows;
        } else if (ref != null) {
            value = toRef(ref, value);
        } else {
            value = p.convert(value);
        }
        values.put(key, value);
    }

    private static Object toRef(String entity, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            if (o.type.getName().equalsIgnoreCase(entity)) {
                return o;
            }
            value = o.getPkValue();
        }
        long id = DynamicProperty.toDecimalOrZero(value).longValue();
        return id == 0 ? null : new Ref(id);
    }

    /** Stub-only: a deep copy; base data are kept as ids, entries are copied. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = row.copy();
                    r.values.put("seq", rows.size() + 1);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                long id = ((DynamicObject) v).getLong("id");
                v = id == 0 ? null : new Ref(id);
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    public String getString(String name) {
        return DynamicProperty.toText(get(name));
    }

    public long getLong(String name) {
        return DynamicProperty.toDecimalOrZero(get(name)).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toDecimalOrZero(get(name));
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return DynamicProperty.toBoolean(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** An unread base-data id. */
    static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final long id;

        Ref(long id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }
}
