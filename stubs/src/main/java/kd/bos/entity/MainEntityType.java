// Stand-in for the host platform's main entity type, read from metadata/<id>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private final JSONObject json;

    public MainEntityType(String name, JSONObject json) {
        super(name, json.getJSONObject("fields"), json.getJSONObject("entries"), false);
        this.json = json;
    }

    /** Stub-only: the raw metadata file. */
    public JSONObject getMetadataJson() {
        return json;
    }

    /** This entity and every entry (and sub-entry) type, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getItemType(), all);
            }
        }
    }

    /** The property of that name in this entity or one of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType type : getAllEntities().values()) {
            IDataEntityProperty p = type.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }
}
