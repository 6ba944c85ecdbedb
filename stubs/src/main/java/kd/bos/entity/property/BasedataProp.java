// Stand-in for the host platform's base-data field property: a field that refers to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, String entity) {
        super(name, entity);
    }

    /** The type of the records the field refers to. */
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getBasedataEntity());
    }
}
