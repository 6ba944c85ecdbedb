// Stand-in for the host platform's query service: plain rows of selected fields from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Rows are keyed by the selected names or aliases ("a.b" paths, "x as y", literals such as
 * "2 as xh"); a base-data field without a sub-field gives its id; entry fields give a row per entry row.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = DataStore.query(entityName, selectFields, filters, orderBy, top, names);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : names) {
            type.addProperty(new DynamicProperty(name, "any"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                o.set(names.get(i), row[i]);
            }
            result.add(o);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.find(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.load(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Object[] row : DataStore.query(entityName, "id", filters, orderBy, top, new ArrayList<>())) {
            ids.add(row[0]);
        }
        return ids;
    }

    /**
     * The stub ignores algoKey, which the platform uses to label the data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<String> names = new ArrayList<>();
        List<Object[]> rows = DataStore.query(entityName, selectFields, filters, orderBy, -1, names);
        return new DataSet(names.toArray(new String[0]), rows);
    }
}
