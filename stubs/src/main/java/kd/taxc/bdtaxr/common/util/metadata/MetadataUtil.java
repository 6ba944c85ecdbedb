package kd.taxc.bdtaxr.common.util.metadata;

import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the tax base module's metadata helper.
 */
public class MetadataUtil {

    /** Every field of the entity, entry fields as "entry.field", joined by commas. */
    public static String getAllSubFieldString(String entityName) {
        StringJoiner fields = new StringJoiner(",");
        fields.add("id");
        JSONObject json = EntityMetadataCache.getDataEntityType(entityName).getMetadataJson();
        add(fields, "", json.getJSONObject("fields"), json.getJSONObject("entries"));
        return fields.toString();
    }

    /** Adds the fields (an entry's own JSON holds its sub-entries under "entries"), then each entry's. */
    private static void add(StringJoiner fields, String prefix, JSONObject header, JSONObject entries) {
        if (header != null) {
            header.keySet().stream().filter(f -> !"entries".equals(f)).forEach(f -> fields.add(prefix + f));
        }
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(entry);
                fields.add(entry + ".id");
                add(fields, entry + ".", entryJson, entryJson.getJSONObject("entries"));
            }
        }
    }
}
