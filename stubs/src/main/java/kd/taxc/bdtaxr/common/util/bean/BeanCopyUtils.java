package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Stand-in for the tax base module's bean copies of dynamic objects: values are copied by
 * property name into the properties that the target's type also holds.
 */
public class BeanCopyUtils {

    /** Copies every value, the ids and the entry rows included. */
    public static void copyDynamicObject(DynamicObject source, DynamicObject target) {
        copy(source, target, true, true);
    }

    /** Copies the header values, the id included, and no entry. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        copy(source, target, false, true);
    }

    /** A new object of the same type with every value and entry row, but no id. */
    public static DynamicObject copyDataExcludePKId(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        copy(source, target, true, false);
        return target;
    }

    private static void copy(DynamicObject source, DynamicObject target, boolean entries, boolean ids) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (target.getDynamicObjectType().getProperty(name) == null || (!ids && "id".equalsIgnoreCase(name))) {
                continue;
            }
            if (property instanceof EntryProp) {
                if (entries) {
                    DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                    for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                        copy(row, targetRows.addNew(), true, ids);
                    }
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
