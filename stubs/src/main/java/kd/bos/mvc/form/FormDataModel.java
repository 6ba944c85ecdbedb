// Stand-in for the host platform's data model of a form: one data entity, its entries and their current rows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormDataModel implements IDataModel {
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;
    private boolean changed;
    private int holderRow;

    public FormDataModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    /** The entry keys from the data entity down to the entity holding the property, or null. */
    public List<String> entryPath(DynamicObjectType type, String name) {
        if (type.getProperty(name) != null) {
            return new ArrayList<>();
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<String> path = entryPath(((EntryProp) p).getItemType(), name);
                if (path != null) {
                    path.add(0, p.getName());
                    return path;
                }
            }
        }
        return null;
    }

    /** The object holding the property (the data entity or an entry row), or null for no row. */
    private DynamicObject holder(String name, int row) {
        String head = name.split("\\.")[0];
        List<String> path = entryPath(dataEntity.getDynamicObjectType(), head);
        if (path == null) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no field " + name);
        }
        DynamicObject o = dataEntity;
        holderRow = -1;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(path.get(i));
            // Outer entries use their current row, and only the innermost entry takes the given
            // row. With row -1 every level uses its current row, which is 0 by default when the
            // entry has rows.
            int r = i == path.size() - 1 && row >= 0 ? row : getEntryCurrentRowIndex(path.get(i));
            if (r < 0 || r >= rows.size()) {
                return null;
            }
            o = rows.get(r);
            holderRow = r;
        }
        return o;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject o = holder(name, row);
        return o == null ? null : o.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        DynamicObject o = holder(name, row);
        if (o == null) {
            throw new IndexOutOfBoundsException("no row " + row + " for field " + name);
        }
        Object old = o.get(name);
        o.set(name, value);
        Object now = o.get(name);
        changed = true;
        // Changes made between beginInit and endInit, or that leave the value the same (compared
        // by primary key for base data), fire no property-changed event. They still mark the data
        // changed.
        if (!init && !Objects.equals(key(old), key(now))) {
            ChangeData change = new ChangeData(holderRow, o, old, now);
            view.firePropertyChanged(new PropertyChangedArgs(o.getDynamicObjectType().getProperty(name), new ChangeData[] {change}));
        }
    }

    private static Object key(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> path = entryPath(dataEntity.getDynamicObjectType(), entryKey);
        if (path == null) {
            throw new IllegalArgumentException("form " + view.getEntityId() + " has no entry " + entryKey);
        }
        if (path.isEmpty()) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject o = holder(entryKey, -1);
        return o == null ? new DynamicObjectCollection() : o.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        return r == null ? (getEntryEntity(entryKey).isEmpty() ? -1 : 0) : r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        changed = true;
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        changed = true;
        // The current row moves to the first row, or to -1 when the entry is empty, whichever rows
        // were removed.
        currentRows.put(entryKey, entry.isEmpty() ? -1 : 0);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
        currentRows.put(entryKey, -1);
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }
}
