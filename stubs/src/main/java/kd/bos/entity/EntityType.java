// Stand-in for the host platform's entity type (a bill, base data or entry row type) built from metadata.
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    /**
     * fields: name to type (or to {"type":..,"items":{value:caption}} for a combo);
     * entries: name to the entry's own fields, with its sub-entries under "entries".
     */
    public EntityType(String name, Map<String, Object> fields, JSONObject entries, boolean entry) {
        super(name);
        addProperty(new DynamicProperty("id", "long"));
        if (entry) {
            addProperty(new DynamicProperty("seq", "integer"));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (entry && "entries".equals(f.getKey())) {
                    continue;
                }
                JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : null;
                String type = spec == null ? String.valueOf(f.getValue()) : spec.getString("type") == null ? "text" : spec.getString("type");
                JSONObject items = spec == null ? null : spec.getJSONObject("items");
                DynamicProperty p = new DynamicProperty(f.getKey(), type);
                addProperty(items != null ? new ComboProp(f.getKey(), type, items.toJavaObject(Map.class))
                        : p.getBasedataEntity() == null ? p : new BasedataProp(f.getKey(), type));
            }
        }
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject def = entries.getJSONObject(entryName);
                addProperty(new EntryProp(entryName, new EntityType(entryName, def, def.getJSONObject("entries"), true)));
            }
        }
    }
}
