// Stand-in for the host platform's form operation: fires the form's events around the entity's operation service.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperateService;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.runner.Screen;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormOperate extends AbstractOperate {
    private final String type;
    private final List<String> plugins;

    protected FormOperate(String operateKey, FormView view, String type, List<String> plugins) {
        super(operateKey, view);
        this.type = type;
        this.plugins = plugins;
    }

    /**
     * The operation of that key on the view's entity, by the entity's metadata "operations": a list of
     * operation plug-ins, or {"type": .., "plugins": [..]}. Keys of store operations keep their own type;
     * other keys only fire the form's events.
     */
    public static FormOperate create(FormView view, String key) {
        JSONObject ops = EntityMetadataCache.getDataEntityType(view.getOperateEntityId()).getMetadataJson().getJSONObject("operations");
        Object spec = ops == null ? null : ops.get(key);
        JSONArray plugins = spec instanceof JSONArray ? (JSONArray) spec
                : spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("plugins") : null;
        String type = spec instanceof JSONObject && ((JSONObject) spec).getString("type") != null
                ? ((JSONObject) spec).getString("type") : key;
        List<String> names = plugins == null ? new ArrayList<String>() : plugins.toJavaList(String.class);
        return OperateService.STORE_TYPES.contains(type) ? new FormOperate(key, view, type, names) : new Donothing(key, view);
    }

    /** Runs as the host does: beforeDoOperation (a cancel stops it), the service, then afterDoOperation. */
    public OperationResult invoke() {
        FormView view = (FormView) getView();
        BillList list = view.isList() ? view.getControl(AbstractListPlugin.LIST_KEY) : null;
        ListSelectedRowCollection selected = list == null ? new ListSelectedRowCollection() : list.getSelectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this, selected);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Screen.println("operation " + getOperateKey() + " cancelled");
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = new OperationResult();
        if (plugins != null) {
            DynamicObject[] entities = list == null ? new DynamicObject[] {view.getModel().getDataEntity()}
                    : BusinessDataServiceHelper.load(selected.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(view.getOperateEntityId()));
            result = OperateService.execute(view.getOperateEntityId(), getOperateKey(), type, plugins, entities);
            if (list != null) {
                list.refresh();
            }
        }
        OperationResult done = result;
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(this, getOperateKey(), done)));
        return result;
    }
}
