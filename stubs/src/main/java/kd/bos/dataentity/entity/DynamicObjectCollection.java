// Stand-in for the host platform's collection of dynamic objects (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends java.util.ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject o) {
        own(o);
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        own(o);
        super.add(index, o);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        c.forEach(this::own);
        return super.addAll(c);
    }

    private void own(DynamicObject o) {
        if (parent != null && o != null) {
            o.owner = this;
        }
    }
}
