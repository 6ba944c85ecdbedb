// Stand-in for the host platform's entry (child table) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final EntityType itemType;

    public EntryProp(String name, EntityType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public EntityType getItemType() {
        return itemType;
    }

    @Override
    public String getBasedataEntity() {
        return null;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object v) {
        return v;
    }
}
