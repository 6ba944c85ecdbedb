// Stand-in for the host platform's data set row.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        return DynamicProperty.toText(get(field));
    }

    public Long getLong(String field) {
        BigDecimal v = DynamicProperty.toDecimal(get(field));
        return v == null ? null : v.longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return DynamicProperty.toDecimal(get(field));
    }

    @Override
    public String toString() {
        return meta.toMap(this).toString();
    }
}
