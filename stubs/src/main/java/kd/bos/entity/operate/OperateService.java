// Stand-in for the host platform's operation service: runs an entity's operation plug-ins, validators and the store change.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Screen;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OperateService {
    public static final List<String> STORE_TYPES = Arrays.asList("save", "submit", "audit", "enable", "disable", "delete");

    private OperateService() {
    }

    public static OperationResult execute(String entityId, String key, String type, List<String> pluginNames, DynamicObject[] entities) {
        OperationResult result = new OperationResult();
        if (entities.length == 0) {
            result.setSuccess(false);
            Screen.println("operation " + key + ": no data selected");
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : pluginNames) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plug-in " + name, e);
            }
        }
        // Field keys that plug-ins add to this event are never read in this stub, so the operation
        // runs on the entities exactly as they were passed in; the platform instead loads the
        // named fields into the operation's data entities.
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(validators);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            extended[i] = new ExtendedDataEntity(entities[i]);
        }
        for (AbstractValidator v : validators.getValidators()) {
            v.initialize(extended, key);
            v.validate();
            result.getAllErrorInfo().addAll(v.getErrors());
        }
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
            result.getAllErrorInfo().forEach(m -> Screen.println("validation: " + m));
            Screen.println("operation " + key + " refused");
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(new BeginOperationTransactionArgs(key, entities));
                }
                change(entityId, type, entities);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(key, entities));
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(key, entities));
        }
        for (DynamicObject o : entities) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        Screen.println("operation " + key + " done: " + entityId + " " + result.getSuccessPkIds());
        return result;
    }

    private static void change(String entityId, String type, DynamicObject[] entities) {
        if ("delete".equals(type)) {
            Object[] ids = Arrays.stream(entities).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(entityId, new QFilter[] {new QFilter("id", "in", ids)});
            return;
        }
        for (DynamicObject o : entities) {
            if ("enable".equals(type) || "disable".equals(type)) {
                o.set("enable", "enable".equals(type) ? "1" : "0");
            } else if (!"save".equals(type) && o.containsProperty("billstatus")) {
                o.set("billstatus", "submit".equals(type) ? "B" : "C");
            }
        }
        SaveServiceHelper.save(entities);
    }
}
