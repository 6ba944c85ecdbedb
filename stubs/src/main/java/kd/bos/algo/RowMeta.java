// Stand-in for the host platform's description of the columns of a data set.
package kd.bos.algo;

import java.util.LinkedHashMap;
import java.util.Map;

public class RowMeta {
    private final String[] fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The index of the column, ignoring case; an unknown column is an error. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(name.trim())) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + String.join(",", fieldNames));
    }

    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fieldNames.length; i++) {
            map.put(fieldNames[i], row.get(i));
        }
        return map;
    }
}
