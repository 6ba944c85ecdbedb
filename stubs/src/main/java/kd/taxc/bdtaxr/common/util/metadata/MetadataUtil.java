package kd.taxc.bdtaxr.common.util.metadata;

import java.util.Map;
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
        add(fields, "", EntityMetadataCache.getDataEntityType(entityName).getMetadataJson());
        return fields.toString();
    }

    private static void add(StringJoiner fields, String prefix, JSONObject json) {
        JSONObject header = json.getJSONObject("fields");
        if (header != null) {
            header.keySet().forEach(f -> fields.add(prefix + f));
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                JSONObject entryJson = (JSONObject) entry.getValue();
                fields.add(entry.getKey() + ".id");
                JSONObject entryFields = new JSONObject();
                entryJson.forEach((k, v) -> {
                    if (!"entries".equals(k)) {
                        entryFields.put(k, v);
                    }
                });
                JSONObject nested = new JSONObject();
                nested.put("fields", entryFields);
                nested.put("entries", entryJson.getJSONObject("entries"));
                add(fields, entry.getKey() + ".", nested);
            }
        }
    }
}
