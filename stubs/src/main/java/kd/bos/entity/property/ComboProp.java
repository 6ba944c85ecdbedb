// Stand-in for the host platform's combo (drop-down) field property.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> items;

    public ComboProp(String name, String type, Map<String, String> items) {
        super(name, type);
        this.items = items;
    }

    /** The caption of the item with that value, or null. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
