// Stand-in for the host platform's import plug-in: turns imported bills into records of the form's entity and saves them.
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportPlugin extends AbstractFormPlugin {

    /** The fields that find the stored record an imported bill updates; none means always new. */
    public String getDefaultKeyFields() {
        return null;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves every bill; base data are given as {"number": ..} or {"id": ..}. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entity = getView().getEntityId();
        int saved = 0;
        for (ImportBillData bill : rowdatas) {
            JSONObject data = bill.getData();
            DynamicObject o = null;
            String keys = getDefaultKeyFields();
            // The key-fields text is used as one field name. A bill with no value there, or
            // matching no stored record, is saved as a new record.
            if (keys != null && data.get(keys) != null) {
                o = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {new QFilter(keys, "=", data.get(keys))});
            }
            o = o == null ? BusinessDataServiceHelper.newDynamicObject(entity) : o;
            fill(o, data);
            SaveServiceHelper.save(new DynamicObject[] {o});
            saved++;
        }
        return ApiResult.success(saved);
    }

    private static void fill(DynamicObject o, JSONObject data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(e.getKey());
            if (p instanceof EntryProp) {
                for (Object row : (JSONArray) e.getValue()) {
                    fill(o.getDynamicObjectCollection(p.getName()).addNew(), (JSONObject) row);
                }
            } else if (p != null && ((DynamicProperty) p).getBasedataEntity() != null && e.getValue() instanceof JSONObject) {
                JSONObject ref = (JSONObject) e.getValue();
                Object id = ref.get("id");
                if (id == null && ref.get("number") != null) {
                    DynamicObject found = QueryServiceHelper.queryOne(((DynamicProperty) p).getBasedataEntity(), "id",
                            new QFilter[] {new QFilter("number", "=", ref.get("number"))});
                    // A number that matches no base-data record leaves the field empty, and
                    // nothing is written to the logger.
                    id = found == null ? null : found.get("id");
                }
                o.set(p.getName(), id);
            } else if (p != null) {
                o.set(p.getName(), e.getValue());
            }
        }
    }
}
