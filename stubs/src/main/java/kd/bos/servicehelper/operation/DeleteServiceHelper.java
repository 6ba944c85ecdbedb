// Stand-in for the host platform's delete service.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the records that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : DataStore.find(entityName, filters, null)) {
            if (DataStore.delete(entityName, o.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
